package emailapp.syncml2;

import emailapp.util.MailTextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Dictionary coder for SyncML text: known XML fragments are written as short token indexes,
 * everything else as length-prefixed UTF-8 chunks. Not thread safe, since compress keeps match
 * state in fields.
 */
public final class Compressor {

	/**
	 * A token's index is its position here, and decompress relies on the same table, so entries
	 * may only be appended. Index 0x03E8 (1000) and above would collide with chunk lengths.
	 */
	private static final String[] TOKENS = { "ttachment", "trash", "status\">", "spam", "sent",
			"oz+xml</Type></Meta><Item><", "offset\">", "maxsize\">", "ingSecurity>", "ingAuthScheme>", "ingAddress>",
			"inbox", "id=\"", "devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>", "devinf+xml</Type",
			"d></Filter></", "category", "all\"/", "\"><Header><Subject>", "\"><Group><GroupInformation><",
			"\"/></To><Date>", "\"/></Message", "\"/></Mailbox", "\" totalsize=\"", "\" size=\"", "\" offset=\"",
			"\" expirationSeconds=\"", "\" estimateTransferSize=\"", "\" ended=\"", "\" downloadable=\"", "\" Type=\"",
			"View</", "View/</", "TargetParent><", "Target><", "Source", "ServiceType>", "Sent", "Send",
			"SelectorName>", "ReplyAll", "Reply", "Replace", "Profile", "Outgo", "Move", "MimeType>", "LocURI>",
			"Lang>", "Item><", "Item", "Incom", "Inbox?</", "Inbox</", "Inbox", "Get><CmdID>", "Forward", "FindService",
			"Find</", "Entry></", "Entry id=\"", "EmailAddress>", "Delete", "Data>",
			"Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic;userId,pwd</Type></Meta><Data>",
			"CreateService", "Create</", "Content", "BrandedBarName>", "><Results", "><Recipient address=\"",
			"><PropParam name=\"",
			"><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-",
			"><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-",
			"><Message><Header><Subject>", "><Message><Header seen=\"", "><Message seen=\"true\"><Header><Subject>",
			"><Message seen=\"", "><Mailbox><MailboxName>", "><Email>", "><Data><OzMail xmlns=\"syncml:ozmail\"",
			"><Data>", "><Content><ContentData currentsize=\"", "><CmdID>", "></SyncBody></SyncML>",
			"></OzMail></Data></Item><", "=\"notification\"><",
			"<Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type>",
			"<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>",
			"<SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>",
			"<OzMail xmlns='syncml:ozmail'><", "<Meta><Format xmlns=\"syncml:metinf\">xml</Format>", "<LocName>",
			"<Include xmlns='http://www.w3.org/2004/08/xop/include' href='", "<Filter><Record><Item",
			"<Filter><Field><Item", "<Devinf xmlns='syncml:devinf'><DevID>",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<?xml version='1.0' encoding='UTF-8'?>",
			"</UniqueUserID><DomainReadOnly>", "</TimeAsNew><TermsOfUse>", "</TextStringIndex><BrandingIndex>",
			"</TermsOfUse><Domain>", "</TargetParent", "</Target", "</Subject><From address=\"",
			"</Size></Header><Content><ContentData currentsize=\"", "</Size></Header><Attachment id=\"",
			"</ShowDomains><TimeAsNew>", "</SessionID><MsgID>", "</SelectorName><BrandedBarName>",
			"</Recipient></To><Date>", "</PropParam", "</ProfileEntry><ProfileEntry id=\"", "</Name><Target>",
			"</MsgRef><CmdRef>", "</MsgRef><Cmd>SyncHdr</Cmd><Data>",
			"</MsgID><Target><LocURI></LocURI></Target><Source><LocURI>", "</MsgID><", "</Meta><Item><",
			"</MailboxName><Properties function=\"", "</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>",
			"</LocName></Target><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta><Data>",
			"</LocName></Target", "</LocName></", "</Lang><", "</From><To", "</From><To count=\"", "</From><Date>",
			"</Email></", "</DomainReadOnly><AllowOtherDomain>", "</Domain></GroupInformation><Server><Name>",
			"</DevID></Devinf></Data></Meta></SyncHdr><SyncBody><", "</Date><Size>", "</Date></Header></Message",
			"</Date></Header", "</Data></Status><Status><CmdID>", "</Data></Status><Results><Data>200</Data><CmdID>",
			"</Data></Status",
			"</Data></Cred><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns='syncml:devinf'><DevID>",
			"</Data></Cred", "</Data", "</ContentData></Content></Message",
			"</CmdRef><TargetRef>./MailboxView/Inbox</TargetRef", "</CmdRef><Data>200</Data></Status", "</CmdRef",
			"</CmdID><MsgRef>", "</CmdID", "</BrandingIndex><UniqueUserID>", "</BrandedBarName><TextStringIndex>",
			"</AllowOtherDomain><ShowDomains>", "/Server></Group></", "/Results", "/Recor", "/Put", "/Move",
			"/Item></Get", "/Item></Delete", "/Fiel", "/><Page ended=\"true\"/></Data></Item></Results", "/><Date>",
			"/></SyncHdr><SyncBody><Status", "./ProviderView/", "./MessageView/", "./MessagePreview/", "./MailboxView/",
			"./Account", "'/></Data></A", " name=\"" };

	/**
	 * Built once per instance and never changed after construction.
	 */
	private final TrieNode root;

	/**
	 * Together with matchPos this tracks the match in progress and is reset to root after each
	 * match attempt.
	 */
	private TrieNode current;
	// position inside the tail of the current node's token, -1 while walking the trie
	private int matchPos = -1;

	public Compressor() {
		root = buildTrie();
		current = root;
	}

	/**
	 * Encodes the input as a sequence of token indexes and UTF-8 string chunks.
	 * String chunks are prefixed by their byte length plus ENCODE_PREFIX.
	 */
	public final byte[] compress(String input, int preferredSize) {
		// The runtime value has no effect on the output.
		Runtime rt = Runtime.getRuntime();
		
		char[] chars = input.toCharArray();
		rt.freeMemory();
		
		char c;
		int inputLength = chars.length;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dio = new DataOutputStream(bao);
		// Sized to the input because pending literal chars can never exceed the input length.
		char[] tempBuffer = new char[inputLength];

		int tempCount = 0; // chars waiting in tempBuffer
		int preTokenIndex = -1; // last token completed by the current match
		int readPos = 0; // read position in the input
		int matchLength = 0; // chars consumed by the current match
		try {
			// version
			dio.writeByte(0x01);
			// public id
			dio.writeByte(0x03);

			c = 0;
			// Runs one step past the end (done) so a token still being matched at end of input
			// gets flushed.
			while (readPos <= inputLength) {
				boolean done = readPos == inputLength;
				if (!done) {
					c = chars[readPos];
				}
				// inTrie advances current and matchPos as a side effect, so the order of these
				// checks matters.
				if (!done && inTrie(c, current, matchPos) != null) {
					// a token ends here if its trie path is complete or its tail is fully matched
					if (current.tokenIndex != -1
							&& (current.restPos == -1 || matchPos == TOKENS[current.tokenIndex].length() - 1)) {
						// Remembers the longest token completed so far, so a longer candidate can
						// still extend the match.
						preTokenIndex = current.tokenIndex;
					}
					tempBuffer[tempCount++] = c;
					matchLength++;
					readPos++;
					continue;
				}
				// The match stopped; emit the longest completed token and push back any chars read
				// past it.
				if (preTokenIndex != -1) {
					// drop the matched chars and continue right after the token
					tempCount -= matchLength;
					// Moves the read position back to just after the token. Example: a 6-char
					// token after 8 matched chars gives readPos -= 2.
					readPos -= matchLength - TOKENS[preTokenIndex].length();
					// Pending literal text must be written before the token index to keep output
					// order.
					if (tempCount > 0) {
						// The length is offset by ENCODE_PREFIX so decompress can tell it from a
						// token index. Example: a 5-byte chunk is written as 1005.
						writeChunks(dio, tempBuffer, tempCount);
						tempCount = 0;
					}
					dio.writeShort(preTokenIndex);
					preTokenIndex = -1;
				} else if (!done) {
					// No match began here, so c is plain literal text.
					if (matchLength == 0) {
						tempBuffer[tempCount++] = c;
					} else if (matchLength > 1) {
						// keep only the first matched char and retry from the next one
						readPos -= matchLength - 1;
						tempCount -= matchLength - 1;
					}
				}
				// Every match attempt starts over from the trie root.
				current = root;
				matchPos = -1;
				if (matchLength > 0) {
					matchLength = 0;
					// After backtracking, the next char is read from the adjusted position without
					// advancing further.
					continue;
				}
				readPos++;
			}
			if (tempCount > 0) {
				writeChunks(dio, tempBuffer, tempCount);
			}
		} catch (Exception ex) {
			// when failed just use pure string
			try {
				bao = new ByteArrayOutputStream();
				dio = new DataOutputStream(bao);
				dio.writeByte(0x01);
				dio.writeByte(0x03);
				writeChunks(dio, input.toCharArray(), input.length());
			} catch (IOException e) {
			}
		} finally {
			// Leaves the instance ready for the next call even after an exception.
			current = root;
			matchPos = -1;
		}
		return bao.toByteArray();
		
	}

	/**
	 * Writes count chars of text as literal chunks, each prefixed by its UTF-8 byte length plus
	 * ENCODE_PREFIX. A chunk is cut at MAX_CHUNK_CHARS chars, never inside a surrogate pair, so its
	 * byte length (at most 3 bytes per char) stays below the 16-bit limit of the prefix.
	 */
	private static void writeChunks(DataOutputStream dio, char[] text, int count) throws IOException {
		int start = 0;
		while (start < count) {
			int end = Math.min(count, start + MAX_CHUNK_CHARS);
			if (end < count && end - start > 1 && text[end - 1] >= 0xD800 && text[end - 1] <= 0xDBFF) {
				end--;
			}
			byte[] chunk = String.valueOf(text, start, end - start).getBytes("UTF-8");
			dio.writeShort(chunk.length + ENCODE_PREFIX);
			dio.write(chunk);
			start = end;
		}
	}

	/**
	 * Restores the string written by compress.
	 */
	public static String decompress(byte[] input) {
		// Header bytes are read and discarded without checking their values.
		StringBuffer body = new StringBuffer();
		DataInputStream dis;
		ByteArrayInputStream bas = new ByteArrayInputStream(input);
		
		dis = new DataInputStream(bas);
		try {
			dis.readByte(); // version
			dis.readByte(); // public id
			short next;
			byte[] buffer;
			// Ends only by an exception; EOF at a chunk boundary is the normal end of input.
			while (true) {
				next = dis.readShort();
				// A value equal to ENCODE_PREFIX is treated as a token index.
				if (next > ENCODE_PREFIX) {
					buffer = new byte[(next - ENCODE_PREFIX)];
					dis.readFully(buffer);
					body.append(MailTextUtils.decodeUtf8(buffer, 0, buffer.length));
				} else {
					body.append(TOKENS[next]);
				}
			}

		} catch (EOFException eof) {
		} catch (Exception e) {
		}
		return body.toString();

	}

	/**
	 * Builds the token trie. A token gets its own trie path only as far as it
	 * shares a prefix with the following token; the rest of it is matched
	 * against the token string itself, starting at the node's restPos.
	 * Child nodes are kept in hash tables of prime size.
	 */
	private static TrieNode buildTrie() {
		TrieNode firstNode = new TrieNode();

		TrieNode nodeCurrent, subNode;

		String token, nextToken;
		boolean start;
		int tokenLength, nextTokenLength;

		char c;
		int i, p;

		int nodeSlot;

		int tokenCnt = TOKENS.length;

		for (i = 0; i < tokenCnt; i++) {
			token = (TOKENS[i]);
			nextToken = i == tokenCnt - 1 ? null : TOKENS[i + 1];
			tokenLength = token.length();
			nextTokenLength = nextToken == null ? -1 : nextToken.length();
			start = false;
			nodeCurrent = firstNode;

			// all chars of the token
			for (p = 0; p < tokenLength; p++) {
				c = token.charAt(p);
				if (start) {
					// the remaining chars are compared against the token itself
					nodeCurrent.tokenIndex = i;
					nodeCurrent.restPos = p;
					break;
				}
				// Once the token stops sharing a prefix with the next token, it may branch off
				// unless the trie already holds this char.
				if (nextToken == null || p >= nextTokenLength || nextToken.charAt(p) != c) {
					// start takes effect on the next char, so the current char still gets a node.
					start = !(nodeCurrent.children != null && nodeCurrent.child(c) != null);
				}

				int endIndex = p < tokenLength - 1 ? -1
						// on the last char use the token value
						: i;
				subNode = nodeCurrent.children == null ? null : nodeCurrent
						.child(c);
				if (subNode == null) {
					subNode = new TrieNode();
					subNode.symbol = c;
					subNode.tokenIndex = endIndex;

					if (nodeCurrent.children == null) {
						// tables get smaller the deeper the node is
						int size = 16 / (1 << p);
						if (size < 2) {
							size = 2;
						}
						// array size is odd
						nodeCurrent.size = size | 1;
						// grow to the next prime size
						for (;;) {
							int tableSize = nodeCurrent.size;
							boolean prime;
							if ((tableSize & 1) != 0) {
								prime = true;
								for (int j = 3; j * j <= tableSize; j += 2) {
									if (tableSize % j == 0) {
										prime = false;
										break;
									}
								}
							} else {
								prime = false;
							}
							// prime value accepted
							if (prime) {
								nodeCurrent.children =
										new TrieNode[nodeCurrent.size];
								break;
							}
							nodeCurrent.size += 2;
						}
					}
					// put in front of the slot's chain
					nodeSlot = nodeCurrent.slot(c);
					subNode.next = nodeCurrent.children[nodeSlot];
					nodeCurrent.children[nodeSlot] = subNode;
				} else if (subNode.tokenIndex == -1
						&& endIndex != -1) {
					subNode.tokenIndex = endIndex;
				}
				nodeCurrent = subNode;
			}
		}
		return firstNode;
	}

	

	private TrieNode inTrie(final char c, final TrieNode node,
			final int matchPos) {
		int tailPos;
		if (node.children == null) {
			// A leaf with a tail: tokenIndex must be set because restPos is only set together with
			// it.
			if (node.restPos != -1
					&& matchPos
							< TOKENS[node.tokenIndex].length() - 1) {
				// The first tail char is at restPos, and each later call moves one char forward.
				tailPos = matchPos == -1 ? node.restPos : matchPos + 1;
				// checking the remaining token chars
				if (TOKENS[node.tokenIndex].charAt(tailPos) == c) {
					this.matchPos = tailPos;
					return node;
				}
			}
		} else {
			TrieNode child = node.child(c);
			if (child != null) {
				current = child;
				this.matchPos = -1;
				return child;
			}
		}

		return null;
	}
	
	/**
	 * Chunk length offset, 1000 decimal. Token indexes must stay below it.
	 */
	private final static int ENCODE_PREFIX = 0x03E8; 

	/**
	 * Chars per literal chunk: 10000 chars are at most 30000 UTF-8 bytes, and 30000 plus
	 * ENCODE_PREFIX still reads back as a positive short.
	 */
	private final static int MAX_CHUNK_CHARS = 10000;
}
