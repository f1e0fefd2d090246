package emailapp.syncml2;

import emailapp.lang.Localizer;
import emailapp.util.MailTextUtils;

public final class Config
{
	/**
	 * Codes in this array line up with ERROR_OBJECTS by index, so both arrays must keep the same
	 * length and order.
	 */
	public final static short[] ERROR_CODES = {400, // BAD_REQUEST
		401, // UNAUTHORIZED
		403, // FORBIDDEN
		405, // METHOD_NOT_ALLOWED
		406, // NOT_ACCEPTABLE
		407, // PROXY_AUTH_REQUIRED
		500, // INTERNAL_SERVER_ERROR
		501, // NOT_IMPLEMENTED
		502, // BAD_GATEWAY
		503, // SERVICE_UNAVAILABLE
		504, // GATEWAY_TIMEOUT
		505, // HTTP_VERSION_NOT_SUPPORTED
		205,
		922,
		923,
		974		
	};
	
	/**
	 * Message resources for the error codes above, by index.
	 */
	public final static Object[] ERROR_OBJECTS = {
			new Short((short) 94),
			Localizer.invalidCredentialsIds,
        		new Short((short) 99),
			new Short((short) 251),
			new Short((short) 95),
			Localizer.invalidCredentialsIds,
			new Short((short) 98),
			new Short((short) 96),
			new Short((short) 103),
			new Short((short) 103),
			new Short((short) 103),
			new Short((short) 93),
        		new Short((short) 251),
        		new Short((short) 118),
			new Short((short) 117),
			new Short((short) 102)
	};

        /** Flags for slot codes 0-2 */
	private boolean[] flagsA = {true, false,false};
        /** Flags for slot codes 3-11 */
	private boolean[] flagsB = {true, false,false,false,false,false,false,false,false};
        
	/** Filter fields */
	private static String filterFields[] = {"all", "type", "function", "read", "write", "delete", "rename", "unread", "total"};
        /** Flags for slot codes 100-108 */
	private boolean[] flagsC = {true, false,false,false,false,false,false,false,false};
	/** Values for slot codes from 109 */ 
	public int[] counts = {-1,-1};
	/** Folder scope filter */
	private static String scopeFilters[] = {"all", "system", "user"};
	/** Message filter fields */
	private static String searchFields[] = {"all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "contentsize"};
	/** Paging parameters */
	private static String folderPaging[] = {"offset","maxsize"};
	/** Paging modes and directions */
	private static String requestTypes[] = {"absolute", "relative"};
        private static String positionTypes[] = {"next", "previous"};
	/** Paging parameter names */
	private static String fetchTypes[] = {"mode", "direction"};
        private static String bodyPreloadTypes[] = {"message"};
        private static String position[] = {"Page"};
        private static String preloadFields[] = {"maxsize"};
        private static String messageFields[] = {"all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "seen"};
        /** Current paging mode and direction, slot codes 200-201 */
	public String[] stringValues = {requestTypes[0], positionTypes[0]};
	/** Value for slot code 202 */
	private String[] stringValue = {""};
        /** Value for slot code 203 */
        private int[] limits = {-1};
        /** Value for slot code 204 */
        private int[] offsets = {-1};
	
	/** Folder scopes */ 
	public static final String[] folderScopes = {"system", "user"};
	/** Folder names */
	public static final String[] folderNames = {"inbox", "outbox", "spam", "sent", "draft", "trash", "saved",  "other"};
        /** Folder operations */
	public static final String[] ops = {filterFields[3], filterFields[4], filterFields[5], filterFields[6]};
	/**
	 * Lines up by index with ops.
	 */
	public static final boolean[] flags = {false,true,false,false};
        
        /** Configuration keys */
	public static final String keys[] = {"term", "notification", "devid", "user", "bodypreloadmax", "bodypreloadtype", "caching", "maxSizeKb", "maxFileSizeKb", "maxCount", "uploadAttachment"};
	private static final String categoryFields[] = {"category"};
	public static final String[] modes = {"all", "off", "custom"};
	public static final String statusNames[] = {"status"};
	public static final String accepted[] = {"accepted"};
	public static final String answers[] = {"answer"};
        /** Message flag names */
	private static final String flagNames[] = {"answered", "flagged", "deleted", "seen"};
        
        /** Current configuration key, slot codes 300-301 */
	public String[] keyValue = { keys[0] };
	/** Current mode */
	public String[] modeValue = { modes[0] };
        /** Current status */
	public String[] acceptedValue = {accepted[0]};
        /** Connection security types */
	public static final String[] securityTypes = {"none", "ssl", "tls"};
        public static final String[] authSchemes = {"none", "plain", "login"};
        public static final String[] protocols ={"pop3", "imap"};
        
	/**
	 * Returns -1 for null or empty name and when there is no match. The search is exact and
	 * case-sensitive.
	 */
	public static short indexOfName(String[] slotNames, String name) {
		if(MailTextUtils.isNullOrEmpty(name)){
			return -1;
		}		
		for (int i = 0; i < slotNames.length; i++) {
			if (slotNames[i].equals(name)) {
				return (short)i;
			}
		}
		return (short)-1;
	}
        
        
        /**
         * slotCode selects the target by range. flag, number (a number or array index) and value
         * are used only by their matching ranges. Out-of-range indexes are silently ignored by the
         * catch.
         */
        public final void setValue(short slotCode, boolean flag, int number, String value) {
				// Negative codes, as returned by indexOfName on a miss, are ignored.
				if(slotCode < 0) {
					return;
				}
				try {
					if (slotCode < 100) {
						if (slotCode < 3) {
							flagsA[slotCode] = flag;
							return;
						} else if (slotCode < 12) {
							flagsB[slotCode - 3] = flag;
							return;
						}
					} else if (slotCode < 200) {
						if (slotCode < 109) {
							flagsC[slotCode-100] = flag;
							return;
						} else if (slotCode < 200) {
							counts[slotCode-109] = number;
							return;
						}
					} else if (slotCode < 300) {
						if (slotCode < 202) {
							if (slotCode == 200) {
								// Here number is an index into requestTypes, not a value.
								stringValues[slotCode-200] = requestTypes[number];
								return;
							} else if (slotCode == 201) {
								stringValues[slotCode-200] = positionTypes[number];
								return;
							}
                                                } else if (slotCode < 203) {
							stringValue[slotCode-202] = value;
							return;
						} else if (slotCode < 205) {
                                                        if (slotCode < 204) {
                                                            
                                                            limits[slotCode-203] = number;
                                                            return;
                                                        } else {
                                                            offsets[slotCode-204] = number;
                                                            return;
                                                        }
                                                } else if (slotCode < 214) {
                                                    flagsD[slotCode - 205] = flag;
                                                    return;
                                                }
					} else if (slotCode < 302) {
						// Covers codes 300 and 301, but keyValue has one element, so 301 is
						// ignored by the catch.
						keyValue[slotCode-300] = keys[number];
						return;
					}
				} catch(Exception e) {
					// ignore
				}
			
	}
        
        /** Flags for slot codes 205-213 */   
	private boolean[] flagsD = {true, false,false,false,false,false,false,false,false};
        
		/**
		 * The entry is given this Config.
		 */
		public final SyncField createEntry(short fieldId, String name, short value) {
			return new SyncField(this, fieldId, name, value);
		}
        
}
