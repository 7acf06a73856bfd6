package GaldeZo;

import javax.microedition.lcdui.Image;

/**
 * The parallel arrays share indexes 0 to 2, and images start null.
 */
final class SpriteSet {
   byte kind;
   int offsets[]= new int[3];
   int[] xs = new int[3];
   int[] colors = new int[3]; 
   int[] ys = new int[3]; 
   Image[] images= new Image[3];
}
