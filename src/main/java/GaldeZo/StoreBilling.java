/*
 * Implements in-game item purchases and a local inventory. loadConfig fetches an XML configuration
 * that supplies the operator code, the billing, item-info and news URLs, and the SMS number.
 * queryPrice loads that configuration and the subscriber number, then posts an XML request and
 * returns the price. purchase then bills either over HTTP or by SMS, depending on flags that
 * queryPrice and loadConfig set. Items, points and tally rows live in fixed int tables; saveState
 * writes them after every change to a checksummed, encoded 2048-byte record through the static
 * ResourceLoader, and loadState reads them back. init must run first because it supplies that
 * loader and the content id used in every request.
 */
package GaldeZo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import nokia20.ResourceLoader;

public final class StoreBilling {
	/**
	 * Billing endpoint from the StoreInGameBillingItem element; loadConfig reports failure when it
	 * is blank.
	 */
	String billingUrl;
	/**
	 * Last ResultMsg element parsed from a server reply, or the outcome text set by sendSms;
	 * callers read it after queryPrice or purchase.
	 */
	public String resultMsg;
	String gameContentId;
	String storeItemUrl;
	/**
	 * Bytes of the configuration URL; they are turned into a String only when loadConfig opens the
	 * connection.
	 */
	final byte[] configUrl = {104, 116, 116, 112, 58, 47, 47, 97, 112, 105, 46, 119, 97, 103, 97, 109, 101, 46, 116, 119, 47, 97, 112, 105, 47, 111, 112, 46, 99, 104, 101, 99, 107, 47};
	String newsUrl;
	/**
	 * Operator code from the OP element. It stays null until loadConfig parses a reply, and once
	 * it is non-null later loadConfig calls return true at once.
	 */
	String operator;
	String smsSuffix;
	String keyword;
	String smsNumber;
	/**
	 * Rows of {id, count, price}. Only the first itemCount rows are live, but all 100 rows are
	 * persisted.
	 */
	int[][] itemTable;
	int itemCount;
	int points;
	String subscriberNo;
	/**
	 * Static loader shared by loadState and saveState; it is null until init assigns it, so those
	 * methods do nothing useful before init.
	 */
	static ResourceLoader recordStore = null;
	/**
	 * Fixed fragments that sendBillingRequest joins in the order head, content id, before-code,
	 * code, before-subscriber, subscriber, tail.
	 */
	final byte[] billingBeforeCode;
	final byte[] billingBeforeSubscriber;
	final byte[] billingTail;
	final byte[] billingHead;
	/**
	 * Rows of {id, first, second} holding running totals built by addToTally; capacity 30, all
	 * rows persisted.
	 */
	int[][] tallyTable;
	int tallyCount;
	/**
	 * Set by loadConfig when OP is "HTTP"; purchase then returns -25 without contacting anything.
	 */
	boolean httpFailed;
	/**
	 * Set by queryPrice when the service is disabled or when config or subscriber loading fails;
	 * purchase then bills by SMS.
	 */
	boolean useSms;
	/**
	 * When true, queryPrice switches to SMS mode and returns -1 before any network call.
	 */
	boolean disabled;
	/**
	 * Fragments that queryPrice joins around operator, subscriber number, content id and product
	 * code.
	 */
	final byte[] itemInfoBeforeSubscriber;
	final byte[] itemInfoAfterSubscriber;
	final byte[] itemInfoBeforeContentId;
	final byte[] itemInfoBeforeCode;
	final byte[] itemInfoTail;
	/**
	 * Static flag that sendSms sets to 1 just before sending; any other value comes only from
	 * setSendState.
	 */
	public static int sendState = 0;
	/**
	 * Property name and expected value compared by isEmulator; a match counts as an emulator.
	 */
	final byte[] emulatorPropertyKey;
	final byte[] emulatorPropertyValue;
	/**
	 * Prefix placed after "xml=" in both billing and item-info request bodies.
	 */
	final byte[] requestHeader = {60, 63, 120, 109, 108, 32, 118, 101, 114, 115, 105, 111, 110, 61, 34, 49, 46, 48, 34, 32, 101, 110, 99, 111, 100, 105, 110, 103, 61, 34, 117, 116, 102, 45, 56, 34, 63, 62};
	final byte[] itemInfoHead;
	/**
	 * SMS number, keyword and suffix here are defaults that loadConfig overwrites once a
	 * configuration arrives. The table sizes 100 and 30 must match the fixed loops in loadState
	 * and saveState.
	 */
	public StoreBilling() {
		billingHead = new byte[]{60, 83, 116, 111, 114, 101, 73, 110, 71, 97, 109, 101, 66, 105, 108, 108, 105, 110, 103, 62, 60, 105, 116, 101, 109, 32, 103, 97, 109, 101, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
		billingBeforeCode = new byte[]{34, 32, 105, 116, 101, 109, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
		billingBeforeSubscriber = new byte[]{34, 32, 117, 105, 100, 61, 34};
		billingTail = new byte[]{34, 62, 60, 47, 105, 116, 101, 109, 62, 60, 47, 83, 116, 111, 114, 101, 73, 110, 71, 97, 109, 101, 66, 105, 108, 108, 105, 110, 103, 62};
		itemInfoHead = new byte[]{60, 83, 116, 111, 114, 101, 73, 116, 101, 109, 73, 110, 102, 111, 62, 60, 117, 115, 101, 114, 32, 111, 112, 61, 34};
		itemInfoBeforeSubscriber = new byte[]{34, 32, 117, 105, 100, 61, 34};
		itemInfoAfterSubscriber = new byte[]{34, 62, 60, 47, 117, 115, 101, 114, 62};
		itemInfoBeforeContentId = new byte[]{60, 105, 116, 101, 109, 32, 103, 97, 109, 101, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
		itemInfoBeforeCode = new byte[]{34, 32, 105, 116, 101, 109, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
		itemInfoTail = new byte[]{34, 62, 60, 47, 105, 116, 101, 109, 62, 60, 47, 83, 116, 111, 114, 101, 73, 116, 101, 109, 73, 110, 102, 111, 62};
		emulatorPropertyValue = new byte[]{43, 56, 54, 49, 51, 56, 48, 48, 48, 49, 48, 48, 48, 48};
		emulatorPropertyKey = new byte[]{119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99};
		useSms = false;
		httpFailed = false;
		disabled = false;
		storeItemUrl = null;
		billingUrl = null;
		newsUrl = null;
		smsNumber = "55123";
		keyword = "WG";
		smsSuffix = "-store.item";
		operator = null;
		subscriberNo = null;
		gameContentId = null;
		resultMsg = null;
		itemTable = new int[100][3];
		itemCount = 0;
		points = 0;
		tallyTable = new int[30][3];
		tallyCount = 0;
	}

	/**
	 * Left-pads with zeros to at least five characters: 42 has length 2, so three zeros are added,
	 * giving "00042"; values already five or more digits long come back unchanged.
	 */
	private static String padToFiveDigits(int value) {
		String text;
		int length = (text = "" + value).length();
		for (int pad = 0; pad < 5 - length; pad++) {
			text = "0" + text;
		}
		return text;
	}

	/**
	 * Returns the trimmed text between the first "<tag>" and the first "</tag>", or "" when either
	 * is absent. Only the exact text "<tag>" matches, so an opening tag that carries attributes is
	 * not found. Example: "<ResultCode> 0 </ResultCode>" yields "0".
	 */
	private static String getXmlElement(String xml, String tag) {
		String openTag = "<" + tag + ">";
		int openIndex = xml.indexOf(openTag);
		int closeIndex = xml.indexOf("</" + tag + ">");
		if (openIndex >= 0 && closeIndex >= 0) {
			return xml.substring(openIndex + openTag.length(), closeIndex).trim();
		}
		return "";
	}

	/**
	 * Searches for the bare name, not name plus =", then skips name.length()+2 characters and
	 * returns the text up to the next quote. Example: for price="30" the value starts 7 characters
	 * after p and "30" is returned; "" when the name or the closing quote is missing.
	 */
	private static String getXmlAttribute(String xml, String name) {
		String prefix = name + "=\"";
		int start;
		if ((start = xml.indexOf(name)) < 0) {
			return "";
		}
		int valueStart = start + prefix.length();
		int end;
		if ((end = xml.indexOf("\"", valueStart)) < 0) {
			return "";
		}
		String value;
		return value = xml.substring(valueStart, end);
	}

	/**
	 * Reads the whole reply of a fixed authentication URL one byte per char. It returns the subno
	 * element only when "success" appears after index 0, and null otherwise, which
	 * loadSubscriberNo treats as failure.
	 */
	private static String fetchSubscriberNo() throws IOException {
		InputStream stream = null;
		String url = "http://online.emome.net/membersvc/AuthCS?serviceId=cs1";
		String subscriberNo = null;
		HttpConnection connection = null;
		try {
			connection = (HttpConnection)Connector.open(url, 3, true);
		}
		catch (Exception ex) {	}
		int unusedCount = 0;
		StringBuffer buffer = new StringBuffer(256);
		String response = null;
		try {
			stream = connection.openInputStream();
			int read;
			while ((read = stream.read()) != -1) {
				buffer.append((char)read);
			}
			response = buffer.toString();
		}
		catch (Exception ex) {}
		finally {
			if (stream != null) {
				stream.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		// indexOf must be greater than 0, so a reply that begins with "success" does not count.
		if (response.indexOf("success") > 0) {
			subscriberNo = getXmlElement(response, "subno");
		}
		return subscriberNo;
	}

	/**
	 * Adds first and second to the row with a matching id, or appends a new row. It returns false
	 * only when the id is new and all 30 rows are taken. Every successful change is saved at once.
	 */
	final boolean addToTally(int id, int first, int second) {
		for (int index = 0; index < tallyCount; index++) {
			if (tallyTable[index][0] == id) {
				tallyTable[index][1] += first;
				tallyTable[index][2] += second;
				saveState();
				return true;
			}
		}
		if (tallyCount >= 30) {
			return false;
		}
		tallyTable[tallyCount][0] = id;
		tallyTable[tallyCount][1] = first;
		tallyTable[tallyCount][2] = second;
		tallyCount++;
		saveState();
		return true;
	}

	/**
	 * Changes an item's count by delta. A new id gets a row with the given price unless delta is
	 * negative, and a row whose count reaches zero or below is removed. Returns false without
	 * change when a negative delta targets an absent id.
	 */
	final boolean updateItem(int id, int delta, int price) {
		// The capacity check runs before the lookup, so at 100 rows even updates to existing ids
		// are refused.
		if (itemCount >= 100) {
			return false;
		}
		int index = findItemIndex(id);
		if (delta < 0 && index < 0) {
			return false;
		}
		if (index >= 0) {
			itemTable[index][1] += delta;
			if (itemTable[index][1] <= 0) {
				// Removal shifts later rows up by one. Example: rows [A,B,C] with B removed copies
				// C into slot 1 and leaves itemCount at 2.
				for (int j = index; j < itemCount; j++) {
					itemTable[j][0] = itemTable[j+1][0];
					itemTable[j][1] = itemTable[j+1][1];
					itemTable[j][2] = itemTable[j+1][2];
				}
				itemCount--;
			}
		}
		// A new row goes at index itemCount, keeping live rows contiguous at the front.
		if (index < 0) {
			itemTable[itemCount][0] = id;
			itemTable[itemCount][1] = delta;
			itemTable[itemCount][2] = price;
			itemCount++;
		}
		saveState();
		if (itemCount > 100) {
			return false;
		}
		return true;
	}

	/**
	 * New items added this way get price 0; existing rows keep their stored price.
	 */
	final boolean addItem(int id, int delta) {
		return updateItem(id, delta, 0);
	}

	/**
	 * Adds amount and clamps at zero, so points 5 with amount -8 becomes 0; each call is saved.
	 */
	final void addPoints(int amount) {
		points += amount;
		if (points < 0) {
			points = 0;
		}
		saveState();
	}

	/**
	 * Picks a channel from state left by earlier calls: -25 when the configuration said HTTP, SMS
	 * when useSms is set, otherwise a dispatch on operator. Unknown operator codes give -18. The
	 * product id is padded to five digits first.
	 */
	public final int purchase(int productId) {
		String code = padToFiveDigits(productId);
		if (httpFailed) {
			return -25;
		}
		if (useSms) {
			int smsResult;
			return smsResult = sendSms(code);
		}
		int unusedResult = 0;
		int result;
		// operator is set only by loadConfig, so queryPrice or fetchNews has to have run before
		// this dispatch.
		if (operator.equals("CHT")) {
			result = purchaseCht(code);
		}
		else if (operator.equals("FET")) {
			result = purchaseFet(code);
		}
		else if (operator.equals("VIBO")) {
			result = sendBillingRequest(code);
		}
		else {
			result = -18;
		}
		return result;
	}

	private int purchaseCht(String productCode) {
		return sendBillingRequest(productCode);
	}

	private int purchaseFet(String productCode) {
		return sendBillingRequest(productCode);
	}

	/**
	 * Posts the billing XML to billingUrl and interprets the reply. A ResultCode of 98002 means
	 * ResultMsg holds a URL to poll. The final body may hold a descriptor from which a
	 * notification URL is built and fetched, and that reply's ResultCode "00000" maps to 0.
	 * Returns -1 when the connection fails or the code differs, -7 when the first reply is empty,
	 * -9 when the polled body is empty, and -8 when the notification reply is empty.
	 */
	private int sendBillingRequest(String productCode) {
		Object unused1 = null;
		InputStream stream = null;
		DataOutputStream stream1 = null;
		HttpConnection connection;
		try {
			connection = (HttpConnection)Connector.open(billingUrl, 3, true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		catch (Exception ex) {
			return -1;
		}
		int unusedCount = 0;
		StringBuffer buffer = new StringBuffer(1024);
		String response = null;
		// Values are inserted as-is between the fixed fragments; a null subscriberNo becomes the
		// text "null".
		String requestBody = "xml=" + new String(requestHeader) + new String(billingHead) + gameContentId + new String(billingBeforeCode) + productCode + new String(billingBeforeSubscriber) + subscriberNo + new String(billingTail);
		try {
			// Write failures are ignored, so the method still tries to read a reply.
			byte[] bytes = requestBody.getBytes("UTF-8");
			stream1 = connection.openDataOutputStream();
			stream1.write(bytes);
		}
		catch (Exception ex) {}
		buffer.delete(0, buffer.length());
		// Every exit from these labelled blocks closes the streams and the connection. A Throwable
		// from reading is rethrown after closing, while an ordinary read failure leaves response
		// null and leads to -7.
		sendRead: {
			sendReadFail: {
				sendReadDone: {
					try {
						try {
							stream = connection.openInputStream();
							while (true) {
								int read;
								if ((read = stream.read()) == -1) {
									String text = buffer.toString();
									// Each byte was stored as a char from 0 to 255, so encoding as
									// ISO-8859-1 recovers the raw bytes, which are then decoded as
									// UTF-8.
									response = new String(text.getBytes("iso-8859-1"), "UTF-8");
									break sendReadDone;
								}
								buffer.append((char)read);
							}
						}
						catch (Exception ex) {
							break sendReadFail;
						}
					}
					catch (Throwable t) {
						try {
							if (stream != null) {
								stream.close();
							}
							if (stream1 != null) {
								stream1.close();
							}
							if (connection != null) {
								connection.close();
							}
						}
						catch (Exception ex2) {}
						throw t;
					}
				}
				try {
					if (stream != null) {
						stream.close();
					}
					if (stream1 != null) {
						stream1.close();
					}
					if (connection != null) {
						connection.close();
					}
					break sendRead;
				}
				catch (Exception ex) {
					break sendRead;
				}
			}
			try {
				if (stream != null) {
					stream.close();
				}
				if (stream1 != null) {
					stream1.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception ex) {}
		}
		if (response != null && response.length() > 0) {
			String resultCode = getXmlElement(response, "ResultCode");
			this.resultMsg = getXmlElement(response, "ResultMsg");
			// The polling request reuses the connection variable; a failed open leaves the
			// previous, already closed connection in place.
			if (resultCode.equals("98002")) {
				String pollUrl = this.resultMsg;
				try {
					connection = (HttpConnection)Connector.open(pollUrl, 3, true);
					connection.setRequestMethod("GET");
				}
				catch (Exception ex) {}
				int responseCode = 0;
				Object unused2 = null;
				int unusedCount2 = 0;
				// Any status other than 200 is followed through its Location header by opening a
				// new GET and looping. A 200, or a failure to read the status, falls through to
				// reading the body.
				while (true) {
					pollAttempt: {
						try {
							responseCode = connection.getResponseCode();
						}
						catch (Exception ex) {
							try {
								connection.close();
								break pollAttempt;
							}
							catch (Exception ex2) {
								break pollAttempt;
							}
						}
						if (responseCode != 200) {
							String headerField;
							try {
								headerField = connection.getHeaderField("Location");
								connection.close();
							}
							catch (Exception ex) {
								try {
									connection.close();
									break pollAttempt;
								}
								catch (Exception ex2) {
									break pollAttempt;
								}
							}
							try {
								connection = (HttpConnection)Connector.open(headerField, 3, true);
								connection.setRequestMethod("GET");
								continue;
							}
							catch (Exception ex) {}
						}
					}
					if (connection == null) {
						return -1;
					}
					new StringBuffer().append(responseCode).append("code:").toString();
					buffer.delete(0, buffer.length());
					pollRead: {
						pollReadDone: {
							try {
								try {
									stream = connection.openInputStream();
									while (true) {
										int read;
										if ((read = stream.read()) == -1) {
											String body = buffer.toString();
											response = new String(body.getBytes("iso-8859-1"), "UTF-8");
											break pollReadDone;
										}
										buffer.append((char)read);
									}
								}
								catch (Exception ex) {
									break pollRead;
								}
							}
							catch (Throwable t) {
								try {
									if (stream != null) {
										stream.close();
									}
									if (stream1 != null) {
										stream1.close();
									}
									if (connection != null) {
										connection.close();
									}
								}
								catch (Exception ex2) {}
								throw t;
							}
						}
						try {
							if (stream != null) {
								stream.close();
							}
							if (stream1 != null) {
								stream1.close();
							}
							if (connection != null) {
								connection.close();
							}
							// Reading the polled body ends the polling loop whether or not it
							// succeeded.
							break;
						}
						catch (Exception ex) {
							break;
						}
					}
					try {
						if (stream != null) {
							stream.close();
						}
						if (stream1 != null) {
							stream1.close();
						}
						if (connection != null) {
							connection.close();
						}
						break;
					}
					catch (Exception ex) {
						break;
					}
				}
			}
			if (response != null && response.length() > 0) {
				int unusedA = 0;
				int unusedB = 0;
				// Format 0 is chosen when the body contains "MIDlet-Jar-URL:", and format 1 when
				// it contains "<objectURI>". Each must appear after index 0; when neither matches,
				// the body is parsed for ResultCode directly below.
				int format = -1;
				String jarUrlMarker = "MIDlet-Jar-URL:";
				String notifyMarker = "notify?on=";
				String objectUriMarker = "<objectURI>";
				Object unused3 = null;
				Object unused4 = null;
				Object unused5 = null;
				Object unused6 = null;
				String notifyUrl = null;
				if (response.indexOf(jarUrlMarker) > 0) {
					format = 0;
				}
				else if (response.indexOf(objectUriMarker) > 0) {
					format = 1;
				}
				// The URL runs from one character past the marker up to the next "MIDlet", and the
				// notify id is everything after "notify?on=" except the last character. The id is
				// inserted right after "txid=": segment "a?txid=9" with id "77" gives prefix
				// "a?txid=", suffix "9" and "a?txid=779".
				if (format == 0) {
					int markerIndex;
					int valueStart = (markerIndex = response.indexOf(jarUrlMarker, 0)) + jarUrlMarker.length();
					int midletIndex = response.indexOf("MIDlet", valueStart + 1);
					String notifyId = response.substring(response.indexOf(notifyMarker) + notifyMarker.length(), response.length() - 1);
					String segment;
					int txidIndex = (segment = response.substring(valueStart + 1, midletIndex)).indexOf("txid=") + 5;
					String prefix = segment.substring(0, txidIndex);
					String suffix = segment.substring(txidIndex, segment.length());
					notifyUrl = prefix + notifyId + suffix.trim();
				}
				// Here the URL is the text inside the objectURI element, and the notify id ends at
				// the next "<" after "notify?on=". It is spliced after "txid=" in the same way.
				if (format == 1) {
					int markerIndex;
					int valueStart = (markerIndex = response.indexOf(objectUriMarker)) + objectUriMarker.length();
					int endIndex = response.indexOf("</objectURI>", valueStart + 1);
					int noticeStart = response.indexOf(notifyMarker) + notifyMarker.length();
					String notifyId = response.substring(noticeStart, response.indexOf("<", noticeStart + 1));
					String segment;
					int txidIndex = (segment = response.substring(valueStart, endIndex)).indexOf("txid=") + 5;
					String prefix = segment.substring(0, txidIndex);
					String suffix = segment.substring(txidIndex, segment.length());
					notifyUrl = prefix + notifyId + suffix.trim();
				}
				notifyBlock: {
					// The notification fetch replaces response only when its body is read
					// successfully; on failure the descriptor body is parsed for ResultCode
					// instead.
					if (format >= 0) {
						try {
							connection = (HttpConnection)Connector.open(notifyUrl, 3, true);
							connection.setRequestMethod("GET");
						}
						catch (Exception ex) {}
						buffer.delete(0, buffer.length());
						notifyRead: {
							notifyReadDone: {
								try {
									try {
										stream = connection.openInputStream();
										while (true) {
											int read;
											if ((read = stream.read()) == -1) {
												String notifyBody = buffer.toString();
												response = new String(notifyBody.getBytes("iso-8859-1"), "UTF-8");
												break notifyReadDone;
											}
											buffer.append((char)read);
										}
									}
									catch (Exception ex) {
										break notifyRead;
									}
								}
								catch (Throwable t) {
									try {
										if (stream != null) {
											stream.close();
										}
										if (stream1 != null) {
											stream1.close();
										}
										if (connection != null) {
											connection.close();
										}
									}
									catch (Exception ex2) {}
									throw t;
								}
							}
							try {
								if (stream != null) {
									stream.close();
								}
								if (stream1 != null) {
									stream1.close();
								}
								if (connection != null) {
									connection.close();
								}
								break notifyBlock;
							}
							catch (Exception ex) {
								break notifyBlock;
							}
						}
						try {
							if (stream != null) {
								stream.close();
							}
							if (stream1 != null) {
								stream1.close();
							}
							if (connection != null) {
								connection.close();
							}
						}
						catch (Exception ex) {}
					}
				}
				if (response != null && response.length() > 0) {
					String resultCode2 = getXmlElement(response, "ResultCode");
					this.resultMsg = getXmlElement(response, "ResultMsg");
					// Only "00000" counts as success; any other code, including one missing from
					// the body, returns -1.
					if (resultCode2.equals("00000")) {
						return 0;
					}
					return -1;
				}
				return -8;
			}
			return -9;
		}
		return -7;
	}

	/**
	 * A property value equal to the stored one, or a total heap of exactly 8000000 bytes, counts
	 * as an emulator; sendSms then refuses with -21.
	 */
	private boolean isEmulator() {
		String name = new String(emulatorPropertyKey);
		String value = new String(emulatorPropertyValue);
		String property;
		if ((property = System.getProperty(name)) != null && property.equals(value)) {
			return true;
		}
		if (Runtime.getRuntime().totalMemory() == 8000000L) {
			return true;
		}
		return false;
	}

	/**
	 * Linear scan of the live rows; returns the first matching row index or -1.
	 */
	private int findItemIndex(int id) {
		if (itemCount > 100) {
			return -1;
		}
		int found = -1;
		for (int index = 0; index < itemCount; index++) {
			if (itemTable[index][0] == id) {
				found = index;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the stored count, or 0 for an id with no row.
	 */
	final int getItemCount(int id) {
		int index = findItemIndex(id);
		int count = 0;
		if (index >= 0) {
			count = itemTable[index][1];
		}
		return count;
	}

	/**
	 * Loads config and subscriber number when needed. Each failure switches to SMS mode, but the
	 * HTTP query still proceeds. It posts the item-info XML and returns the price attribute as an
	 * int. Returns -1 when the reply is empty or has no price, -10 when the connection cannot be
	 * opened, and -13 when writing or reading fails.
	 */
	public final int queryPrice(int productId) {
		if (disabled) {
			useSms = true;
			return -1;
		}
		if (!loadConfig()) {
			useSms = true;
		}
		// Order matters: loadSubscriberNo compares operator, so loadConfig runs first. If config
		// failed, operator is null and the resulting exception is caught inside loadSubscriberNo,
		// which returns false.
		if (!loadSubscriberNo()) {
			useSms = true;
		}
		String code = padToFiveDigits(productId);
		InputStream stream = null;
		Object unused1 = null;
		Object unused2 = null;
		HttpConnection connection;
		try {
			connection = (HttpConnection)Connector.open(storeItemUrl, 3, true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		catch (Exception ex) {
			return -10;
		}
		int unusedCount = 0;
		StringBuffer buffer = new StringBuffer(1024);
		Object unused3 = null;
		// The body names operator, subscriber and content id before the padded product code; null
		// values appear as "null".
		String requestBody = "xml=" + new String(requestHeader) + new String(itemInfoHead) + operator + new String(itemInfoBeforeSubscriber) + subscriberNo + new String(itemInfoAfterSubscriber) + new String(itemInfoBeforeContentId) + gameContentId + new String(itemInfoBeforeCode) + code + new String(itemInfoTail);
		DataOutputStream out = null;
		try {
			byte[] bytes = requestBody.getBytes("UTF-8");
			out = connection.openDataOutputStream();
			out.write(bytes);
		}
		catch (Exception ex) {
			return -13;
		}
		String response;
		try {
			stream = connection.openInputStream();
			int read;
			while ((read = stream.read()) != -1) {
				buffer.append((char)read);
			}
			String text = buffer.toString();
			response = new String(text.getBytes("iso-8859-1"), "UTF-8");
		}
		catch (Exception ex) {
			int unusedCount2 = 0;
			return -13;
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (out != null) {
					out.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception ex) {}
		}
		if (response.length() <= 0) {
			return -1;
		}
		getXmlElement(response, "ResultCode");
		// ResultMsg is kept for the caller even when no price is present.
		resultMsg = getXmlElement(response, "ResultMsg");
		String priceText = getXmlAttribute(response, "price");
		int price = -1;
		if (priceText.length() > 0) {
			price = Integer.parseInt(priceText);
		}
		new StringBuffer().append("getr:").append(response).toString();
		return price;
	}

	/**
	 * Loads config when operator is still null. It then opens newsUrl as GET, still writes an XML
	 * body naming the operator and content id, and returns the news_content element. On any open
	 * or read failure it returns "".
	 */
	final String fetchNews() {
		int unusedCount = 0;
		boolean loaded;
		// loadConfig runs only while operator is null; once a reply has been parsed, operator is
		// non-null and this check passes even if that load reported failure.
		if (operator == null && !(loaded = loadConfig())) {
			return "";
		}
		Object unused1 = null;
		Object unused2 = null;
		InputStream stream = null;
		DataOutputStream stream1 = null;
		HttpConnection connection;
		try {
			connection = (HttpConnection)Connector.open(newsUrl, 3, true);
			connection.setRequestMethod("GET");
		}
		catch (Exception ex) {
			return "";
		}
		int unusedCount2 = 0;
		StringBuffer buffer = new StringBuffer(1024);
		String body = null;
		String requestBody = "xml=" + new String("<content><news operator=\"") + operator + new String("\" game_content_id=\"") + gameContentId + new String("\"/></content>");
		// Logs the outgoing body to standard output.
		System.out.println(new StringBuffer().append("sending:").append(requestBody).toString());
		try {
			byte[] bytes = requestBody.getBytes("UTF-8");
			stream1 = connection.openDataOutputStream();
			stream1.write(bytes);
		}
		catch (Exception ex) {}
		// Same close-on-every-path structure as the billing read; a read failure leaves body null,
		// which returns "".
		readBlock: {
			readFail: {
				readDone: {
					try {
						try {
							stream = connection.openInputStream();
							while (true) {
								int read;
								if ((read = stream.read()) == -1) {
									String text = buffer.toString();
									body = new String(text.getBytes("iso-8859-1"), "UTF-8");
									break readDone;
								}
								buffer.append((char)read);
							}
						}
						catch (Exception ex) {
							break readFail;
						}
					}
					catch (Throwable t) {
						try {
							if (stream != null) {
								stream.close();
							}
							if (stream1 != null) {
								stream1.close();
							}
							if (connection != null) {
								connection.close();
							}
						}
						catch (Exception ex2) {}
						throw t;
					}
				}
				try {
					if (stream != null) {
						stream.close();
					}
					if (stream1 != null) {
						stream1.close();
					}
					if (connection != null) {
						connection.close();
					}
					break readBlock;
				}
				catch (Exception ex) {
					break readBlock;
				}
			}
			try {
				if (stream != null) {
					stream.close();
				}
				if (stream1 != null) {
					stream1.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception ex) {}
		}
		if (body == null) {
			return "";
		}
		return getXmlElement(body, "news_content");
	}

	/**
	 * Fetches the configuration at most once per successful parse. All fields are assigned before
	 * the checks, so even the failing cases leave operator non-null and later calls return true.
	 * PhoneNumber and KeyWord replace the constructor defaults with "" when those elements are
	 * absent.
	 */
	private boolean loadConfig() {
		if (operator != null) {
			return true;
		}
		Object unused1 = null;
		InputStream stream = null;
		// Cleared before each fetch so a flag from an earlier failed attempt does not persist.
		httpFailed = false;
		HttpConnection connection;
		try {
			String url;
			connection = (HttpConnection)Connector.open(url = new String(configUrl), 3, true);
			connection.setRequestMethod("GET");
		}
		catch (Exception ex) {
			return false;
		}
		int unusedCount = 0;
		StringBuffer buffer = new StringBuffer(1024);
		String body = null;
		configRead: {
			configReadFail: {
				configReadDone: {
					try {
						try {
							stream = connection.openInputStream();
							while (true) {
								int read;
								if ((read = stream.read()) == -1) {
									String text = buffer.toString();
									body = new String(text.getBytes("iso-8859-1"), "UTF-8");
									break configReadDone;
								}
								buffer.append((char)read);
							}
						}
						catch (Exception ex) {
							break configReadFail;
						}
					}
					catch (Throwable t) {
						try {
							if (stream != null) {
								stream.close();
							}
							if (connection != null) {
								connection.close();
							}
						}
						catch (Exception ex2) {}
						throw t;
					}
				}
				try {
					if (stream != null) {
						stream.close();
					}
					if (connection != null) {
						connection.close();
					}
					break configRead;
				}
				catch (Exception ex) {
					break configRead;
				}
			}
			try {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception ex) {}
		}
		// body stays null on open or read failure, leaving all URL fields and operator untouched.
		if (body == null) {
			return false;
		}
		String opValue = getXmlElement(body, "OP");
		billingUrl = getXmlElement(body, "StoreInGameBillingItem");
		storeItemUrl = getXmlElement(body, "StoreItemInfo");
		newsUrl = getXmlElement(body, "GameNews");
		smsNumber = getXmlElement(body, "PhoneNumber");
		this.keyword = getXmlElement(body, "KeyWord");
		operator = opValue;
		// OP "HTTP" marks the service as unavailable; purchase then returns -25.
		if (operator.equals("HTTP")) {
			httpFailed = true;
			return false;
		}
		if (billingUrl.trim().length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Cached after the first success. One operator code fetches the number over the network, three
	 * others get "", and any other code leaves null and fails. Text from the first "*" onward is
	 * cut, so "123*45" becomes "123".
	 */
	private boolean loadSubscriberNo() {
		if (subscriberNo != null) {
			return true;
		}
		String value = null;
		try {
			if (operator.equals("CHT")) {
				value = fetchSubscriberNo();
			}
			else if (operator.equals("FET")) {
				value = "";
			}
			else if (operator.equals("TCC")) {
				value = "";
			}
			else if (operator.equals("VIBO")) {
				value = "";
			}
		}
		catch (Exception ex) {
			return false;
		}
		if (value == null) {
			return false;
		}
		if (value.indexOf("*") >= 0) {
			subscriberNo = value.substring(0, value.indexOf("*"));
		}
		else {
			subscriberNo = value;
		}
		return true;
	}

	public static int getSendState() {
		return sendState;
	}

	/**
	 * Must precede any inventory change, because loadState and saveState use the static loader
	 * assigned here. Restoring state here means a missing or bad record leaves the constructor
	 * defaults.
	 */
	public final void init(String contentId, ResourceLoader resourceLoader) {
		this.gameContentId = contentId;
		recordStore = resourceLoader;
		loadState();
	}

	/**
	 * Reads and decodes the record, restoring points, itemCount, 100 item rows, tallyCount and 30
	 * tally rows. The layout uses 12 + 1200 + 4 + 360 = 1576 bytes. Returns the stored checksum on
	 * success and 0 otherwise.
	 */
	private int loadState() {
		try {
			int unused = 0;
			Object unused1 = null;
			byte[] decoded = new byte[2048];
			byte[] encoded = new byte[2048];
			// A missing record returns 0 and keeps the empty tables.
			if (!recordStore.openRecord("spexsp_save", encoded, encoded.length)) {
				ResourceLoader.closeRecord();
				return 0;
			}
			ResourceLoader.readRecord(encoded, encoded.length);
			ResourceLoader.closeRecord();
			ResourceLoader.decode(encoded, decoded);
			// the first four bytes hold a checksum of the remaining bytes
			int checksum = 0;
			for (int index = 4; index < decoded.length; index++) {
				checksum += ResourceLoader.unsignedByte(decoded[index]);
			}
			int offset = 0;
			int stored = ResourceLoader.readInt(decoded, 0);
			offset += 4;
			// On a mismatch nothing is assigned, so fields keep their current values.
			if (stored != checksum) {
				return 0;
			}
			points = ResourceLoader.readInt(decoded, 4);
			offset += 4;
			itemCount = ResourceLoader.readInt(decoded, 8);
			offset += 4;
			for (int row = 0; row < 100; row++) {
				itemTable[row][0] = ResourceLoader.readInt(decoded, offset);
				offset += 4;
				itemTable[row][1] = ResourceLoader.readInt(decoded, offset);
				offset += 4;
				itemTable[row][2] = ResourceLoader.readInt(decoded, offset);
				offset += 4;
			}
			tallyCount = ResourceLoader.readInt(decoded, offset);
			offset += 4;
			for (int row = 0; row < 30; row++) {
				tallyTable[row][0] = ResourceLoader.readInt(decoded, offset);
				offset += 4;
				tallyTable[row][1] = ResourceLoader.readInt(decoded, offset);
				offset += 4;
				tallyTable[row][2] = ResourceLoader.readInt(decoded, offset);
				offset += 4;
			}
			return stored;
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Writes the layout loadState expects, with a zero placeholder first. It then sums bytes
	 * 4..2047, including the zero padding after offset 1576, stores the sum at offset 0, encodes
	 * the buffer and writes it. Exceptions are swallowed, so a failed save is silent.
	 */
	private void saveState() {
		try {
			Object unused1 = null;
			byte[] data = new byte[2048];
			byte[] encoded = new byte[2048];
			recordStore.openRecord("spexsp_save", data, data.length);
			int offset = 0;
			ResourceLoader.writeInt(0, data, 0);
			offset += 4;
			ResourceLoader.writeInt(points, data, 4);
			offset += 4;
			ResourceLoader.writeInt(itemCount, data, 8);
			offset += 4;
			for (int row = 0; row < 100; row++) {
				ResourceLoader.writeInt(itemTable[row][0], data, offset);
				offset += 4;
				ResourceLoader.writeInt(itemTable[row][1], data, offset);
				offset += 4;
				ResourceLoader.writeInt(itemTable[row][2], data, offset);
				offset += 4;
			}
			ResourceLoader.writeInt(tallyCount, data, offset);
			offset += 4;
			for (int row = 0; row < 30; row++) {
				ResourceLoader.writeInt(tallyTable[row][0], data, offset);
				offset += 4;
				ResourceLoader.writeInt(tallyTable[row][1], data, offset);
				offset += 4;
				ResourceLoader.writeInt(tallyTable[row][2], data, offset);
				offset += 4;
			}
			// With the fixed table sizes offset ends at 1576, so this branch always runs.
			if (offset < data.length) {
				int checksum = 0;
				for (int index = 4; index < data.length; index++) {
					checksum += ResourceLoader.unsignedByte(data[index]);
				}
				ResourceLoader.writeInt(checksum, data, 0);
				ResourceLoader.encode(data, encoded);
				ResourceLoader.writeRecord(encoded, 2048);
			}
			ResourceLoader.closeRecord();
			return;
		}
		catch (Exception ex) {
			return;
		}
	}

	/**
	 * Refuses with -21 in an emulator. Otherwise it sets sendState to 1 and texts the configured
	 * number with keyword, suffix, content id and code; with the defaults, content id "7" and code
	 * "00042" this gives "WG-store.item-7-00042". Returns 0 with resultMsg "success", or -20 with
	 * "sms error" on any failure.
	 */
	private int sendSms(String payload) {
		if (isEmulator()) {
			return -21;
		}
		System.getProperty("wireless.messaging.sms.smsc");
		sendState = 1;
		String address = "sms://" + smsNumber;
		String text = keyword + smsSuffix + "-" + gameContentId + "-" + payload;
		try {
			MessageConnection connection;
			TextMessage message;
			(message = (TextMessage)(connection = (MessageConnection)Connector.open(address)).newMessage("text")).setPayloadText(text);
			connection.send(message);
			connection.close();
		}
		catch (Exception ex) {
			resultMsg = "sms error";
			return -20;
		}
		resultMsg = "success";
		return 0;
	}

	/**
	 * Lets callers reset or advance the flag that sendSms sets to 1.
	 */
	public static void setSendState(int state) {
		sendState = state;
	}
}
