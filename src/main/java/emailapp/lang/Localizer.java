/*
 * Serves localized UI strings and color values through static state shared by all callers. The
 * locale index comes from saved global setting 16 or, failing that, from the device locale, and
 * picks a section of the bundled resource "/email.lng". That section is read lazily into a
 * 355-entry string table on the first getString after the table is cleared. Per-provider arrays,
 * filled once by initSlotCodes, turn providerType into a string id that lookupSlotText passes to
 * getString. Any locale change clears the table so the next lookup reloads it, and getColor builds
 * its color table once and indexes it by colorScheme.
 */
package emailapp.lang;

import emailapp.ui.ListScreen;
import emailapp.mailbox.AccountConfig;
import emailapp.util.MailTextUtils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Every member is static and the private constructor blocks instances, so all callers share one
 * locale, one string table and one color scheme.
 */
public final class Localizer {
    /**
     * Guards initSlotCodes so the slot arrays are filled only on the first call.
     */
    private static boolean initialized;
    /**
     * Each slot array has 14 entries indexed by providerType, and every value is a string id for
     * getString. Only indices 1, 2, 3, 7 and 8 are ever assigned, so every other index stays 0.
     */
    public static final short[] serverInboxIds = new short[14];
    public static final short[] serverDraftIds = new short[14];
    public static final short[] serverSentIds = new short[14];
    public static final short[] serverBulkIds = new short[14];
    public static final short[] serverTrashIds = new short[14];
    public static final short[] slotCodeF = new short[14];
    public static final short[] slotCodeG = new short[14];
    public static final short[] slotCodeH = new short[14];
    public static final short[] slotCodeI = new short[14];
    public static final short[] autoSignInLabelIds = new short[14];
    public static final short[] savePasswordLabelIds = new short[14];
    public static final short[] autoSignInNoticeIds = new short[14];
    public static final short[] savePasswordWarningIds = new short[14];
    public static final short[] missingUserIdIds = new short[14];
    public static final short[] invalidCredentialsIds = new short[14];
    public static final short[] inboxNameIds = new short[14];
    public static final short[] draftsNameIds = new short[14];
    public static final short[] sentNameIds = new short[14];
    public static final short[] spamNameIds = new short[14];
    public static final short[] trashNameIds = new short[14];
    public static final short[] userIdLabelIds = new short[14];
    public static final short[] slotCodeV = new short[14];
    public static final short[] slotCodeW = new short[14];
    public static final short[] slotCodeX = new short[14];
    public static final short[] slotCodeY = new short[14];
    public static final short[] slotCodeZ = new short[14];
    public static final short[] slotCodeCapA = new short[14];
    public static final short[] slotCodeCapB = new short[14];
    public static final short[] slotCodeCapC = new short[14];
    public static final short[] slotCodeCapD = new short[14];
    public static final short[] slotCodeCapE = new short[14];
    public static final short[] slotCodeCapF = new short[14];
    public static final short[] defaultSignatureIds = new short[14];
    public static final short[] slotCodeCapH = new short[14];
    public static final short[] signInLabelIds = new short[14];
    public static final short[] slotCodeCapJ = new short[14];
    public static final short[] slotCodeCapK = new short[14];
    public static final short[] slotCodeCapL = new short[14];
    public static final short[] slotCodeCapM = new short[14];
    public static final short[] slotCodeCapN = new short[14];
    public static final short[] slotCodeCapO = new short[14];
    public static final short[] slotCodeCapP = new short[14];
    public static final short[] slotCodeCapQ = new short[14];
    public static final short[] slotCodeCapR = new short[14];
    public static final short[] settingsSavedIds = new short[14];
    // Ids of strings named in the code
    public static final int composeTitle = 6;
    public static final int replyPrefix = 7;
    public static final int forwardPrefix = 8;
    public static final int contactsTitle = 9;
    public static final int sentContactsTitle = 10;
    public static final int finish = 58;
    public static final int newLabelId = 62;
    public static final int LABEL_NEW_MESSAGE = 6;
    public static final int LABEL_NEW = 62;
    public static final int LABEL_BOOKMARK = 226;
    public static final int LABEL_ACCOUNTS = 261;
    public static final int LABEL_INFO = 111;
    public static final int MSG_MARKED_READ = 112;
    public static final int MSG_MARKED_UNREAD = 114;
    public static final int MSG_RELOADING = 119;
    public static final int MSG_SENDING = 120;
    public static final int MSG_SIGNING_IN = 100;
    public static final int VERIFYING = 101;
    public static final int LABEL_NONE = 122;
    public static final int LABEL_ALL_FOLDERS = 123;
    public static final int TITLE_ENABLE_PROVIDER = 104;
    public static final int TITLE_SECURITY_ON = 107;
    public static final int ENTER_CODE = 108;
    public static final int DRAFTS_TITLE = 110;
    public static final int MARK_READ = 252;
    public static final int DELETE = 57;
    public static final int LABEL_DELETE_MULTIPLE = 241;
    public static final int LABEL_MARK_READ = 252;
    public static final int LABEL_MARK_UNREAD = 253;
    public static final int LABEL_DELETE = 57;
    public static final int LABEL_SETTINGS = 175;
    /**
     * Aliases LABEL_SETTINGS, so it resolves to string 175.
     */
    public static final int specialLabelId = LABEL_SETTINGS;
    public static final int LABEL_NO = 221;
    public static final int LABEL_YES = 223;
    public static final int LABEL_CHECK_MAIL = 3;
    /**
     * Matches the id that defaultSignatureIds holds for providers 1, 2, 3 and 7, while provider 8
     * uses 337.
     */
    public static final int DEFAULT_SIGNATURE = 338;
    /**
     * The position of each code in this array is the locale index returned by detectLocale, so
     * "en_US" is 0 and "fr_CA" is 1.
     */
    private static String[] localeCodes = MailTextUtils.splitString("en_US,fr_CA", ',', false);
    private static int localeIndex;
    /**
     * Kept open between reads; closeResource either rewinds it for reuse or drops it so the next
     * read reopens the resource.
     */
    private static DataInputStream resourceStream;
    /**
     * Row selector for every slot array, so it must stay in the range 0 to 13 or lookupSlotText
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int providerType;
    /**
     * A null value means no table is loaded, and getString loads one on its next call.
     */
    private static String[] strings;
    private static int[][] colorTable;
    /**
     * Row of colorTable used by getColor, and 14 is also the row setColorScheme falls back to for
     * negative ids.
     */
    private static int colorScheme;

    static {
        // The config has to be loaded before getGlobalInt reads the saved locale on the next line.
        AccountConfig.loadConfig();
        int saved;
        // Setting 16 is the same key saveLocale writes. A stored 1 selects fr_CA directly, while
        // -1 means nothing was saved and the device locale decides.
        localeIndex = (saved = AccountConfig.getGlobalInt((short) 16)) != -1 ? saved : detectLocale();
        resourceStream = null;
        providerType = 0;
        strings = null;
        colorTable = null;
        colorScheme = 14;
    }

    /**
     * Callers must run this before reading any slot array; until then every entry is 0 and a slot
     * lookup returns string 0. The method is synchronized, so concurrent first calls fill the
     * arrays only once.
     */
    public static synchronized void initSlotCodes() {
        if (initialized) {
            return;
        }
        initialized = true;
        // For most arrays the five providers share one id; where they differ, for example
        // serverSentIds where provider 2 gets 302 and the rest get 301, the provider sees its own
        // wording.
        serverInboxIds[7] = 299;
        serverInboxIds[2] = 299;
        serverInboxIds[1] = 299;
        serverInboxIds[8] = 299;
        serverInboxIds[3] = 299;
        serverDraftIds[7] = 300;
        serverDraftIds[2] = 300;
        serverDraftIds[1] = 300;
        serverDraftIds[8] = 300;
        serverDraftIds[3] = 300;
        serverSentIds[7] = 301;
        serverSentIds[2] = 302;
        serverSentIds[1] = 301;
        serverSentIds[8] = 301;
        serverSentIds[3] = 301;
        serverBulkIds[7] = 303;
        serverBulkIds[2] = 303;
        serverBulkIds[1] = 303;
        serverBulkIds[8] = 303;
        serverBulkIds[3] = 303;
        serverTrashIds[7] = 304;
        serverTrashIds[2] = 304;
        serverTrashIds[1] = 304;
        serverTrashIds[8] = 304;
        serverTrashIds[3] = 304;
        slotCodeF[7] = 294;
        slotCodeF[2] = 294;
        slotCodeF[1] = 294;
        slotCodeF[8] = 294;
        slotCodeF[3] = 294;
        slotCodeG[7] = 295;
        slotCodeG[2] = 295;
        slotCodeG[1] = 295;
        slotCodeG[8] = 295;
        slotCodeG[3] = 295;
        slotCodeH[7] = 296;
        slotCodeH[2] = 298;
        slotCodeH[1] = 297;
        slotCodeH[8] = 296;
        slotCodeH[3] = 296;
        slotCodeI[7] = 244;
        slotCodeI[2] = 244;
        slotCodeI[1] = 244;
        slotCodeI[8] = 244;
        slotCodeI[3] = 244;
        autoSignInLabelIds[7] = 307;
        autoSignInLabelIds[2] = 307;
        autoSignInLabelIds[1] = 307;
        autoSignInLabelIds[8] = 307;
        autoSignInLabelIds[3] = 307;
        // Providers 7 and 2 get string 306 here, while providers 1, 8 and 3 get 305.
        savePasswordLabelIds[7] = 306;
        savePasswordLabelIds[2] = 306;
        savePasswordLabelIds[1] = 305;
        savePasswordLabelIds[8] = 305;
        savePasswordLabelIds[3] = 305;
        autoSignInNoticeIds[7] = 308;
        autoSignInNoticeIds[2] = 308;
        autoSignInNoticeIds[1] = 308;
        autoSignInNoticeIds[8] = 308;
        autoSignInNoticeIds[3] = 308;
        savePasswordWarningIds[7] = 309;
        savePasswordWarningIds[2] = 309;
        savePasswordWarningIds[1] = 310;
        savePasswordWarningIds[8] = 309;
        savePasswordWarningIds[3] = 309;
        missingUserIdIds[7] = 311;
        missingUserIdIds[2] = 312;
        missingUserIdIds[1] = 311;
        missingUserIdIds[8] = 311;
        missingUserIdIds[3] = 311;
        invalidCredentialsIds[7] = 313;
        invalidCredentialsIds[2] = 313;
        invalidCredentialsIds[1] = 313;
        invalidCredentialsIds[8] = 313;
        invalidCredentialsIds[3] = 313;
        inboxNameIds[7] = 314;
        inboxNameIds[2] = 314;
        inboxNameIds[1] = 314;
        inboxNameIds[8] = 314;
        inboxNameIds[3] = 314;
        draftsNameIds[7] = 315;
        draftsNameIds[2] = 315;
        draftsNameIds[1] = 315;
        draftsNameIds[8] = 315;
        draftsNameIds[3] = 315;
        // This array uses three different ids across the five providers: 317 for 7 and 1, 318 for
        // 2, and 316 for 8 and 3.
        sentNameIds[7] = 317;
        sentNameIds[2] = 318;
        sentNameIds[1] = 317;
        sentNameIds[8] = 316;
        sentNameIds[3] = 316;
        spamNameIds[7] = 321;
        spamNameIds[2] = 319;
        spamNameIds[1] = 321;
        spamNameIds[8] = 320;
        spamNameIds[3] = 320;
        trashNameIds[7] = 323;
        trashNameIds[2] = 322;
        trashNameIds[1] = 323;
        trashNameIds[8] = 322;
        trashNameIds[3] = 322;
        userIdLabelIds[7] = 324;
        userIdLabelIds[2] = 325;
        userIdLabelIds[1] = 324;
        userIdLabelIds[8] = 324;
        userIdLabelIds[3] = 324;
        slotCodeV[7] = 326;
        slotCodeV[2] = 326;
        slotCodeV[1] = 326;
        slotCodeV[8] = 326;
        slotCodeV[3] = 326;
        slotCodeW[7] = 327;
        slotCodeW[2] = 327;
        slotCodeW[1] = 327;
        slotCodeW[8] = 327;
        slotCodeW[3] = 327;
        slotCodeX[7] = 328;
        slotCodeX[2] = 328;
        slotCodeX[1] = 328;
        slotCodeX[8] = 328;
        slotCodeX[3] = 328;
        slotCodeY[7] = 329;
        slotCodeY[2] = 330;
        slotCodeY[1] = 329;
        slotCodeY[8] = 329;
        slotCodeY[3] = 329;
        slotCodeZ[7] = 331;
        slotCodeZ[2] = 331;
        slotCodeZ[1] = 331;
        slotCodeZ[8] = 331;
        slotCodeZ[3] = 331;
        slotCodeCapA[7] = 335;
        slotCodeCapA[2] = 335;
        slotCodeCapA[1] = 335;
        slotCodeCapA[8] = 335;
        slotCodeCapA[3] = 335;
        slotCodeCapB[7] = 332;
        slotCodeCapB[2] = 332;
        slotCodeCapB[1] = 332;
        slotCodeCapB[8] = 332;
        slotCodeCapB[3] = 332;
        slotCodeCapC[7] = 333;
        slotCodeCapC[2] = 333;
        slotCodeCapC[1] = 333;
        slotCodeCapC[8] = 333;
        slotCodeCapC[3] = 333;
        slotCodeCapD[7] = 334;
        slotCodeCapD[2] = 334;
        slotCodeCapD[1] = 334;
        slotCodeCapD[8] = 334;
        slotCodeCapD[3] = 334;
        slotCodeCapE[7] = 335;
        slotCodeCapE[2] = 335;
        slotCodeCapE[1] = 335;
        slotCodeCapE[8] = 335;
        slotCodeCapE[3] = 335;
        slotCodeCapF[7] = 336;
        slotCodeCapF[2] = 336;
        slotCodeCapF[1] = 336;
        slotCodeCapF[8] = 336;
        slotCodeCapF[3] = 336;
        // Provider 8 gets signature string 337, and the other four get 338, the value of
        // DEFAULT_SIGNATURE.
        defaultSignatureIds[7] = 338;
        defaultSignatureIds[2] = 338;
        defaultSignatureIds[1] = 338;
        defaultSignatureIds[8] = 337;
        defaultSignatureIds[3] = 338;
        slotCodeCapH[7] = 339;
        slotCodeCapH[2] = 339;
        slotCodeCapH[1] = 339;
        slotCodeCapH[8] = 339;
        slotCodeCapH[3] = 339;
        signInLabelIds[7] = 340;
        signInLabelIds[2] = 340;
        signInLabelIds[1] = 340;
        signInLabelIds[8] = 340;
        signInLabelIds[3] = 340;
        slotCodeCapJ[7] = 342;
        slotCodeCapJ[2] = 343;
        slotCodeCapJ[1] = 342;
        slotCodeCapJ[8] = 341;
        slotCodeCapJ[3] = 341;
        slotCodeCapK[7] = 345;
        slotCodeCapK[2] = 346;
        slotCodeCapK[1] = 345;
        slotCodeCapK[8] = 344;
        slotCodeCapK[3] = 344;
        slotCodeCapL[7] = 347;
        slotCodeCapL[2] = 347;
        slotCodeCapL[1] = 347;
        slotCodeCapL[8] = 347;
        slotCodeCapL[3] = 347;
        slotCodeCapM[7] = 348;
        slotCodeCapM[2] = 348;
        slotCodeCapM[1] = 348;
        slotCodeCapM[8] = 348;
        slotCodeCapM[3] = 348;
        slotCodeCapN[7] = 349;
        slotCodeCapN[2] = 349;
        slotCodeCapN[1] = 349;
        slotCodeCapN[8] = 349;
        slotCodeCapN[3] = 349;
        slotCodeCapO[7] = 350;
        slotCodeCapO[2] = 350;
        slotCodeCapO[1] = 350;
        slotCodeCapO[8] = 350;
        slotCodeCapO[3] = 350;
        slotCodeCapP[7] = 351;
        slotCodeCapP[2] = 351;
        slotCodeCapP[1] = 351;
        slotCodeCapP[8] = 351;
        slotCodeCapP[3] = 351;
        slotCodeCapQ[7] = 352;
        slotCodeCapQ[2] = 352;
        slotCodeCapQ[1] = 352;
        slotCodeCapQ[8] = 352;
        slotCodeCapQ[3] = 352;
        slotCodeCapR[7] = 353;
        slotCodeCapR[2] = 353;
        slotCodeCapR[1] = 353;
        slotCodeCapR[8] = 353;
        slotCodeCapR[3] = 353;
        settingsSavedIds[7] = 354;
        settingsSavedIds[2] = 354;
        settingsSavedIds[1] = 354;
        settingsSavedIds[8] = 354;
        settingsSavedIds[3] = 354;
    }

    private Localizer() {
    }

    /**
     * Replaces occurrences of old from left to right, resuming the search just past each inserted
     * text so that text is not searched again. For example, "Hi %U, %U" with "%U" replaced by
     * "Bob" matches at 3, resumes at 6, matches at 8 and yields "Hi Bob, Bob".
     */
    public static String replaceAll(String orig, String old, String next) {
        StringBuffer retBuffer = new StringBuffer(orig);
        int i = 0;
        while (i <= retBuffer.length()) {
            int j = retBuffer.toString().indexOf(old, i);
            if (j < 0) {
                break;
            }
            retBuffer.delete(j, j + old.length()).insert(j, next);
            // continue after the inserted text
            i = j + next.length();
        }
        return retBuffer.toString();
    }

    /**
     * Returns the same field as getCurrentLocale.
     */
    public static int getLocaleIndex() {
        return localeIndex;
    }

    /**
     * Reads the MIDP "microedition.locale" property, and a missing value or one shorter than two
     * characters yields 0. The value is lowercased with '-' turned into '_', and the codes "ae",
     * "cf" and "xl" become "en", "fr" and "es". An exact match returns its index; otherwise the
     * last code sharing the first two letters wins, else 0. For example, "fr-FR" becomes "fr_fr",
     * has no exact match, and "fr_ca" starts with "fr", so the result is 1.
     */
    private static int detectLocale() {
        String loc = System.getProperty("microedition.locale");
        if (loc == null || loc.length() < 2) {
            return 0;
        }
        String deviceCode = loc.replace('-', '_').toLowerCase();
        if (deviceCode.equals("ae")) {
            deviceCode = "en";
        } else if (deviceCode.equals("cf")) {
            deviceCode = "fr";
        } else if (deviceCode.equals("xl")) {
            deviceCode = "es";
        }
        int matchIndex = 0;
        if (localeCodes.length > 0) {
            localeCodes[0].replace('_', '-');
        }
        for (int i = 0; i < localeCodes.length; i++) {
            String lcase = localeCodes[i].toLowerCase();
            if (lcase.equals(deviceCode)) {
                return i;
            }
            if (lcase.startsWith(deviceCode.substring(0, 2))) {
                matchIndex = i;
            }
        }
        return matchIndex;
    }

    /**
     * Re-detects the device locale without consulting the saved setting. Only when the result
     * differs does it store it and clear the table, returning true.
     */
    private static synchronized boolean refreshLocale() {
        int detected;
        detected = detectLocale();
        if (detected != localeIndex) {
            localeIndex = detected;
            strings = null;
            return true;
        }
        return false;
    }

    /**
     * Clears the table only when the index actually changes, so switching to the current locale
     * keeps the loaded strings, and the return value reports whether a switch happened.
     */
    private static synchronized boolean applyLocale(int locale) {
        if (localeIndex != locale) {
            localeIndex = locale;
            strings = null;
            return true;
        }
        return false;
    }

    // Rewinds the stream when possible, otherwise closes and drops it.
    private static void closeResource() {
        // When reset succeeds the method returns early and keeps the stream for reuse. Every other
        // path, including a failed reset or close, ends by nulling the field so the next read
        // reopens the resource.
        if (resourceStream != null) {
            try {
                if (!resourceStream.markSupported()) {
                    resourceStream.close();
                } else {
                    try {
                        resourceStream.reset();
                        return;
                    } catch (IOException ex) {
                        try {
                            resourceStream.close();
                        } catch (IOException e1) {
                        }
                    }
                }
            } catch (IOException e) {
            }
            resourceStream = null;
        }
    }

    // Reads the string table of the current locale from the bundled language file.
    private static String loadStrings(int locale) {
        // Reading never throws to the caller: any exception, such as a short file or more than 355
        // strings, lands in the catch below. Strings read before the failure stay in the table.
        String result = "NoLang";
        // Allocated before any reading, so even on failure getString finds a non-null array and
        // reports "NoLang" for each empty entry.
        strings = new String[355];
        try {
            if (resourceStream == null) {
                resourceStream = new DataInputStream(localeCodes.getClass().getResourceAsStream("/email.lng"));
            }
            if (resourceStream == null) {
                return result;
            }
            // pos counts the bytes consumed so far, so the later skip can turn an offset measured
            // from the file start into a relative skip.
            int pos = 0;
            resourceStream.readByte();
            // The header is three bytes: one ignored byte, the number of string blocks, and the
            // number of locales.
            int numLangBlocks = resourceStream.readByte();
            int numLocales = resourceStream.readByte();
            pos += 3;
            int offset = 0;
            // This check returns with the freshly allocated table still empty.
            if (localeIndex >= numLocales) {
                return null;
            }
            // One int offset is stored per locale, and reading localeIndex+1 of them leaves the
            // selected locale's offset in offset. For index 1 the loop reads two ints, pos becomes
            // 11, and the skip below moves offset minus 11 bytes.
            for (int i = 0; i <= localeIndex; i++) {
                offset = resourceStream.readInt();
                pos += 4;
            }
            resourceStream.skip(offset - pos);
            // The locale section begins with one int per block giving that block's position.
            int[] blockSizes = new int[numLangBlocks];
            for (int i = 0; i < numLangBlocks; i++) {
                blockSizes[i] = resourceStream.readInt();
            }
            closeResource();
            int langpos = 0;
            // Each block is read from a stream that was rewound or reopened. blockPos starts at
            // the block's stored value, which the code treats as an absolute position from the
            // file start.
            for (int block = 0; block < numLangBlocks; block++) {
                if (resourceStream == null) {
                    resourceStream = new DataInputStream(localeCodes.getClass().getResourceAsStream("/email.lng"));
                }
                resourceStream.skip(blockSizes[block]);
                int blockPos = blockSizes[block];
                // A block header holds a slot count byte, an int giving where its strings start,
                // and slotCount int offsets that are read only to move past them.
                int slotCount = resourceStream.readByte();
                blockPos++;
                int blockStart = resourceStream.readInt();
                blockPos += 4;
                int[] slotOffsets = new int[slotCount];
                for (int i = 0; i < slotCount; i++) {
                    slotOffsets[i] = resourceStream.readInt();
                    blockPos += 4;
                }
                resourceStream.skip(blockStart - blockPos);
                // Strings from each block are appended where the previous block stopped, so
                // langpos runs across all blocks and the combined count must fit in 355.
                int count = resourceStream.readShort();
                for (int i = 0; i < count; i++) {
                    strings[langpos] = resourceStream.readUTF();
                    langpos++;
                }
                closeResource();
            }
            return result;
        } catch (Exception e) {
            return result;
        } finally {
            closeResource();
        }
    }

    /**
     * Only the numeric type is stored, and it must lie in 0 to 13 because it indexes every slot
     * array.
     */
    public static void setProviderType(String typeName, int type) {
        providerType = type;
    }

    /**
     * A Short key is used directly as a string id, while any other key is cast to a slot array, so
     * a different type throws ClassCastException.
     */
    public static synchronized String lookupObject(Object key) {
        if (key instanceof Short) {
            return getString(((Short) key).shortValue(), null);
        }
        return lookupSlotText((short[]) key, null);
    }

    public static synchronized String lookupShorts(short[] slotCodes) {
        return lookupSlotText(slotCodes, null);
    }

    /**
     * Slot arrays are indexed by the current providerType, and the string id found there is looked
     * up in the active locale.
     */
    private static synchronized String lookupSlotText(short[] slotCodes, String[] params) {
        // Each slot array is indexed by providerType, so it must be below 14; indices never set
        // in initSlotCodes hold 0 and return string 0.
        return getString(slotCodes[providerType], null);
    }

    public static synchronized String getString(int key) {
        return getString(key, null);
    }

    /**
     * The key must lie in 0 to 354 or the array access throws. A missing string yields "NoLang"
     * and its placeholders are not filled.
     */
    public static synchronized String getString(int key, String[] params) {
        if (strings == null) {
            loadStrings(-2);
        }
        String txt = strings[key];
        if (txt != null) {
            if (params != null) {
                // A single parameter fills every "%U". With more parameters, parameter i fills
                // each "%iU", so {"a", "b"} replaces "%0U" with "a" and "%1U" with "b", and a
                // plain "%U" is left as is.
                if (params.length == 1) {
                    txt = replaceAll(txt, "%U", params[0]);
                } else {
                    int i = 0;
                    while (i < params.length) {
                        txt = replaceAll(txt, new StringBuffer().append("%").append(i).append("U").toString(), params[i]);
                        i++;
                    }
                }
            }
        } else {
            txt = "NoLang";
        }
        return txt;
    }

    /**
     * Temporarily switches locale for one lookup and then goes back to the locale in use; the
     * cache is reloaded both times if the locales differ, and args are ignored.
     */
    public static synchronized String getStringInLocale(int idx, String[] args, int localeIdx) {
        int inUse = localeIndex;
        applyLocale(localeIdx);
        String string = getString(idx, null);
        applyLocale(inUse);
        return string;
    }

    /**
     * Unlike applyLocale, this clears the table even when the index is unchanged. It then persists
     * the choice under setting 16, which the static initializer reads on the next start.
     */
    public static void saveLocale(int locale) {
        strings = null;
        localeIndex = locale;
        AccountConfig.setGlobalInt((short) 16, (short) locale);
        AccountConfig.commitGlobalConfig();
    }

    public static int getCurrentLocale() {
        return localeIndex;
    }

    /**
     * Negative ids fall back to scheme 14. initStatics runs before the full-screen call, and every
     * scheme reaches setFullScreen with true.
     */
    public static void setColorScheme(int id) {
        colorScheme = id >= 0 ? id : 14;
        ListScreen.initStatics();
        if (colorScheme != 3 && colorScheme != 8 && colorScheme != 10 && colorScheme != 9
                && colorScheme != 7 && colorScheme != 2) {
            ListScreen.setFullScreen(true);
            return;
        }
        ListScreen.setFullScreen(true);
    }

    /**
     * The table has 15 rows of 53 values, but only rows 1, 2, 3, 7, 8 and 14 get values; every
     * other row is all zeros. The key must lie in 0 to 52, and colorScheme must be below 15, or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    public static int getColor(int key) {
        if (colorTable == null) {
            int[][] table = new int[15][53];
            table[7] = new int[]{16777215, 0, 0, 14737632, 10855845, 12982560, 0, 13750737, 6776679, 11447982, 0, 128, 0, 16777215, 11184810, 11277595, 16777215, 16777215, 11277595, 16711680, 16777215, 0, 0, 5000268, 5000268, 14737632, 9211020, 65280, 0, 0, 0, 11277595, 11711154, 2105504, 11277595, 16777215, 11277595, 12982560, 12982560, 16777215, 14737632, 14737632, 5000268, 0, 0, 2509866, 9211020, 0, 13460580, 13750737, 128, 0, 0};
            table[2] = new int[]{16777215, 0, 0, 16777215, 12698049, 16771975, 16777215, 16777215, 6776679, 11447982, 16777215, 0, 0, 15132390, 11184810, 7810702, 16777215, 16777215, 7810702, 16711680, 16777215, 0, 0, 10855845, 14737632, 14737632, 9211020, 65280, 0, 0, 0, 7810702, 11711154, 2105504, 16771975, 16777215, 16771975, 16427337, 16771975, 0, 16777215, 12698049, 14737632, 0, 0, 2509866, 9211020, 12953289, 13816530, 13750737, 128, 0, 0};
            table[1] = new int[]{16777215, 0, 0, 11590133, 12835035, 11329000, 16777215, 16777215, 11711154, 16777215, 0, 0, 0, 14674679, 11184810, 11329000, 16777215, 16777215, 8628954, 16711680, 16777215, 0, 0, 10855845, 14737632, 14737632, 9211020, 65280, 0, 0, 0, 8628954, 11711154, 2105504, 14544126, 16777215, 11329000, 8628954, 11329000, 0, 14215933, 11590133, 14737632, 0, 0, 2509866, 9211020, 15201527, 15201527, 13750737, 128, 0, 0};
            table[8] = new int[]{16777215, 0, 0, 16777215, 14280179, 12968185, 16777215, 16777215, 6776679, 11447982, 0, 0, 0, 15132390, 11184810, 11329000, 16777215, 16777215, 554427, 16711680, 16777215, 0, 0, 10855845, 14737632, 14737632, 9211020, 65280, 0, 0, 0, 11329000, 11711154, 2105504, 12968185, 16777215, 9882078, 554427, 9882078, 0, 16777215, 12698049, 14737632, 0, 0, 2509866, 9211020, 15201527, 15201527, 13750737, 128, 0, 0};
            table[3] = new int[]{16777215, 0, 0, 14016226, 14016226, 11981272, 16777215, 16777215, 6776679, 11447982, 0, 0, 0, 15132390, 11184810, 36563, 16777215, 16777215, 1609422, 16711680, 16777215, 0, 0, 10855845, 14737632, 14737632, 9211020, 65280, 0, 0, 0, 6447974, 11710897, 2105504, 9882078, 16777215, 10206143, 1609422, 10206143, 0, 14016226, 10991809, 14737632, 0, 0, 2509866, 9211020, 1077150, 13684944, 13750737, 128, 0, 16777215};
            table[14] = new int[]{16777215, 0, 0, 14737632, 10855845, 14737632, 16777215, 14737632, 6776679, 11447982, 0, 128, 0, 16777215, 11184810, 10855845, 16777215, 16777215, 2105488, 2105599, 16777215, 0, 0, 0, 14737632, 14737632, 9211020, 65280, 0, 0, 0, 3355443, 255, 2105504, 14737632, 16777215, 14737632, 10855845, 14737632, 0, 14737632, 14737632, 14737632, 0, 0, 2509866, 0, 0, 16777215, 10855845, 128, 0, 16777215};
            colorTable = table;
        }
        return colorTable[colorScheme][key];
    }
}
