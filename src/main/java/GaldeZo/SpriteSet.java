/*
 * Three images with matching red, green, blue and alpha arrays, plus a count.
 */
package GaldeZo;

import javax.microedition.lcdui.Image;

final class SpriteSet {
   byte count;
   int reds[]= new int[3];
   int[] greens = new int[3];
   int[] blues = new int[3]; 
   int[] alphas = new int[3]; 
   Image[] images= new Image[3];
}
