package emailapp.syncml;

import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.model.Response;
import emailapp.sync.SyncCommand;
import emailapp.syncml2.Config;
import emailapp.syncml2.SyncField;
import emailapp.util.MailTextUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 Represents a single SyncML message parsed from its XML text.
 */
public final class SyncMessage extends Response {
   private String xml = null;
   private String sessionId = null;
   private String localUri = null;
   private String syncBody = null;
   private String statusText = null;
   private short status = -1;
   public String nextAnchor = null;
   public boolean authRequired;

   private Hashtable itemsByName;
   private Hashtable itemsById;

   private static String[] entityNumericRefs = { "#38", "#60", "#62", "#39", "#34"};
   public static final String[] entityNames = { "amp", "lt", "gt", "apos", "quot" };
   public static final String[] entityChars = { "&", "<", ">", "\'", "\""};

   private static String[] knownTags =
   {
      "ProfileEntry", "Attachment", "Recipient",
      "DevID", "CmdRef", "LocURI", "Unseen", "Total", "TargetRef", "Subject",
      "Date", "DisplaySize", "MimeType", "Encoding", "VerDTD", "VerProto", "SessionID", "MsgID",
      "Target", "Source", "Next", "Type", "MailboxName", "Properties", "Page",
      "From", "ReplyTo", "To", "Cc", "Bcc", "Flag", "ContentData", "Upgrade"
   };

   /**
    Getter method. Returns the session ID.
    @return the session ID
    */
   public final String getSessionId()
   {
      return sessionId;
   }

   /**
    Getter method. Returns the local URI.
    @return the local URI
    */
   public final String getLocalUri()
   {
      return localUri;
   }

   /**
    Getter method. Returns the body of the message.
    @return the body of the message
    */
   public final String getSyncBody()
   {
      return syncBody;
   }

   /**
    Getter method. Returns the status text.
    @return the status text
    */
   public final String getStatusText()
   {
      return statusText;
   }

   /**
    Returns true if the normalized status is not 200, 210, 205 or 405.
    @param code the status returned from the server
    @return true if the normalized status is none of the accepted codes
    */
   public final boolean isUnexpectedStatus(short code)
   {
      short s = normalizeStatus(code);
      if(s != 200 && s != 210 && s != 205 && s != 405)
         return true;
      else
         return false;
   }

   /**
    Compares status code against list of statuses known by application. Returns code if valid, else returns -1.
    @return status code, or -1 if not found.
    @see Config#ERROR_CODES
    */
   public final short getNormalizedStatus()
   {
   	return normalizeStatus(status);
   }

   /**
    Returns the status returned from the server.
    @return the status returned from the server
    */
   public final short getStatus()
   {
   	return status;
   }

   /**
    Finds translated status name for server error code.
    @return status text, or generic text if no status code matched.
    @see Config#ERROR_CODES
    */
   public static String describeStatus(short status)
   {
      int i;
      boolean statusFound = false;
      // Stops at the first match so i indexes the matching entry in Config.ERROR_OBJECTS.
      for(i = 0; i < Config.ERROR_CODES.length; i++)
      {
         if(status == Config.ERROR_CODES[i])
         {
            statusFound = true;
            break;
         }
      }
      if(statusFound)
         return Localizer.lookupObject(Config.ERROR_OBJECTS[i]);
      else
         return Localizer.getString(96);
   }

   /**
    Compares status code against email server error codes used by application. If status does not match, returns -1.
    @return the matched status code (valid), or -1 (invalid)
    */
   private static short normalizeStatus(short statusCode)
   {
   	// 200, 212 and 210 are accepted even if absent from Config.ERROR_CODES, as are 902 and 921
   	// below.
   	if(statusCode == 200 || statusCode == 212 || statusCode == 210)
	   	return statusCode;
   	for(int i = 0; i < Config.ERROR_CODES.length; i++)
   	{
   		if(statusCode == Config.ERROR_CODES[i])
   			return statusCode;
   	}
   	if(statusCode == 902 || statusCode == 921)
   		return statusCode;
   	return -1;
   }

   /**
    Splits the input into the text following the token (up to '?') and the text following '?'.
    @return array with the text after the token and the text after '?'
    */
   public static final String[] splitOnMarker(String token, String input)
   {
      String[] ret = new String[2];
      String account = "";
      String authToken = "";
      int idx;
      // If token is absent but '?' is present, account stays empty and only the auth token is
      // returned.
      if((idx = input.indexOf(token)) > -1)
      {
         idx += token.length();
         account = input.substring(idx);
      }

      int queryIdx;
      if((queryIdx = input.indexOf("?")) > -1)
      {
         authToken = input.substring(queryIdx + 1);
         // Trims the account at '?', so "x/acct?key" with token "x/" gives {"acct", "key"}; this
         // assumes '?' comes after the token.
         if(!MailTextUtils.isNullOrEmpty(account))
            account = input.substring(idx, queryIdx);
      }

      ret[0] = account;
      ret[1] = authToken;
      return ret;
   }

   /**
    Collects the text and the value of the given attribute of each successive tag element,
    starting at the position held by match.
    */
   public static final void collectElements(TagMatch match, String xml, Vector texts, Vector values, String tag, String attribute)
   {
      String[] result = new String[1];

      String collected = parseElement(xml, tag, new String[] {attribute}, result, match, match.position, false);
      // Stops at the first element whose attribute is empty or missing, even if more
      // elements follow.
      while(!MailTextUtils.isNullOrEmpty(result[0]))
      {
         texts.addElement(collected);
         // Result is replaced each pass because parseElement clears the array it is given.
         values.addElement(new String(result[0]));
         result = new String[1];
         collected = parseElement(xml, tag, new String[] {attribute}, result, match, match.position, false);
      }
   }

   public static final String getElementText(String xml, String el)
   {
      return parseElement(xml, el, null, null, null, -1, false);
   }

   private static final String decodeText(String encodableTag, String rawText)
   {
      if(MailTextUtils.isNullOrEmpty(rawText))
         return "";

      // Only tags listed in knownTags, or calls with no tag such as unescapeXml, have entities
      // decoded; text of any other element is returned raw.
      boolean compareKnown = false;
      if(!MailTextUtils.isNullOrEmpty(encodableTag))
      {
         for(int i = 0; i < knownTags.length; i++)
         {
            if(knownTags[i].equals(encodableTag))
            {
               compareKnown = true;
               break;
            }
         }
      }
      else
         compareKnown = true;

      if(!compareKnown)
         return rawText;

      StringBuffer sb = new StringBuffer(rawText);
      int start = rawText.indexOf((int)'&');
      int end = -1;
      if(start > -1)
         end = rawText.indexOf((int)';', start);
      int[] entity;

      // assert:the symbol at start is '&' ; rawText.charAt(start) == '&'
      int offset = 0;

      while(start > -1 && end > -1)
      {
         // substr runs from '&' up to but not including ';', so its length excludes the
         // terminating ';'.
         String substr = rawText.substring(start, end);
         entity = matchEntity(rawText, start + 1, end);
         if(entity[0] > -1 && entity[1] > 0)
         {
            // Removes the whole reference including '&' and ';' (entity[1] + 2 chars); "&amp;" is
            // 5 chars, name length 3.
            sb.delete(start - offset, start - offset + entity[1] + 2);
            sb.insert(start - offset, entityChars[entity[0]]);
            // The buffer shrinks by entity[1] + 1 per replacement, so later positions taken from
            // rawText are shifted left by offset; "&amp;" adds 3 + 1 = 4.
            offset += entity[1] + 1;
         }
         else
         {
            // decimal character reference; one that can't be parsed becomes '?'
            int len = substr.length();
            char c = '?';

            if(substr.indexOf("&#") == 0)
            {
         // Anything after "&#" that is not a decimal integer leaves c as '?', so "&#x41;" becomes
         // '?'.
         try
         {
            c = (char)Integer.parseInt(substr.substring(2));
         }
         catch(Exception e)
         {
         }
         // Removes len + 1 chars, i.e. substr plus the ';'; "&#65;" has substr "&#65", len 4, so 5
         // chars go and one char replaces them.
         sb.delete(start - offset, start - offset + len + 1);
         sb.insert(start - offset, c);
         // A one-char replacement of len + 1 chars shrinks the buffer by len.
         offset += len;
      }
         }

         // Searches resume in rawText, not sb, which is why offset is needed to map positions into
         // the buffer.
         if((start = rawText.indexOf((int)'&', end)) > -1)
            end = rawText.indexOf(';', start);
      }

      return sb.toString();
   }

   public static String unescapeXml(String encoded)
   {
   	return decodeText(null, encoded);
   }

   /**
    returns {entityIdx, entityLen}, or {-1, -1} if no known entity matches
    */
   private static final int[] matchEntity(String src, int startIdx, int endIdx)
   {
      if(MailTextUtils.isNullOrEmpty(src))
         return new int[] {-1, -1};
      // endIdx must be past startIdx, so "&;" (empty name) never matches.
      if(startIdx >= src.length() || endIdx >= src.length() || endIdx <= startIdx)
         return new int[] {-1, -1};
      src.substring(startIdx, endIdx);
      // Numeric and named forms share an index, so index i maps to entityChars[i] either way;
      // "#60" and "lt" both give "<".
      for(int i = 0; i < entityNumericRefs.length; i++)
      {
         if(entityNumericRefs[i].equals(src.substring(startIdx, endIdx)))
            return new int[] {i, entityNumericRefs[i].length()};
         if(entityNames[i].equals(src.substring(startIdx, endIdx)))
            return new int[] {i, entityNames[i].length()};
      }
      return new int[] {-1, -1};
   }

   /**
    method for when we don't care about parsed values inside tag
    */
   public static final boolean findElement(String input, int startIdx, String el, TagMatch match)
   {
      int tagIdx, token, tokenClose;
      // On a miss the position is left at startIdx so the caller can keep scanning from there.
      if((tagIdx = input.indexOf("<" + el, startIdx)) == -1)
      {
         match.text = "";
         match.position = startIdx;
         return false;
      }

      token = input.indexOf(">", tagIdx) + 1;
      tokenClose = input.indexOf("</" + el + ">", token);
      int tokenEnd = input.indexOf(">", tokenClose) + 1;
      // Also catches a missing closing tag, where tokenClose is -1.
      if(tokenClose < token)
         return false;
      match.text = input.substring(token, tokenClose);
      match.position = tokenEnd;
      return true;
   }

   /**
    @param xml raw XML
    @param el element we want to extract
    @param attrs names of attributes desired from element
    @param attrVals receives the values of the requested attributes
    @return text between element tags, or empty string if no element found.
    */
   public static final String extractElement(String xml, String el, String[] attrs, String[] attrVals)
   {
      return parseElement(xml, el, attrs, attrVals, null, -1, false);
   }

   /**
    @param xml raw XML
    @param el element we want to extract
    @param attrs names of attributes desired
    @param attrVals values of attributes we want, empty string if not requested, not present, or no attributes specified
    @param match an object which stores the element, and can return the position after el.
    @param startIdx starting position where we should look for el
    @param checkOnly if set and match is null, the element text is not returned; "checkOK" is returned instead.
    @return text between element tags, or empty string if no elements found. A return of "checkOK" means element tag found.
    */
   public static final String parseElement(String xml, String el, String[] attrs, String[] attrVals, TagMatch match, int startIdx, boolean checkOnly)
   {
      if(MailTextUtils.isNullOrEmpty(xml) || MailTextUtils.isNullOrEmpty(el))
         return "";
      String ret;

      boolean skipAttributes = false;
      if(attrs == null)
         skipAttributes = true;
      // With no attrs, or a value array of the wrong size, attributes are not read, though
      // attrVals is still cleared below.
      if(attrVals == null || attrVals.length != attrs.length)
         skipAttributes = true;

      // clear all attribute values before searching
      if(attrVals != null)
         for(int i = 0; i < attrVals.length; i++)
            attrVals[i] = "";

      int tagIdx = -1;
      // Without a TagMatch the search always starts at the beginning of xml.
      if(match != null && startIdx > -1)
         tagIdx = xml.indexOf("<" + el, startIdx);
      else
         tagIdx = xml.indexOf("<" + el);

      if(tagIdx == -1)
      {
         if(match != null)
         {
            match.text = "";
            // we didn't find anything, so we have to restore original position in output
            match.position = startIdx;
         }
         return "";
      }

      boolean selfClosed = false;

      if(match != null)
      {
         int token = xml.indexOf(">", tagIdx) + 1;
         int tokenEnd = 0;

         // Look for another opening tag of the same element with attributes before the closing tag.
         int nextTagAttrIdx = xml.indexOf("<" + el + " ", token);

         // don't take anything that's not end of current element
         int tokenClose = xml.indexOf("</" + el + ">", token);
         // A second opening tag with attributes before the closing tag means the current one is
         // self-closing, so its text must not run into the next element.
         if(nextTagAttrIdx > -1 && nextTagAttrIdx < tokenClose)
            tokenClose = -1;

         if(tokenClose > -1)
         {
            tokenEnd = xml.indexOf(">", tokenClose) + 1;
            // Guards against a closing tag found before the end of the opening tag, which
            // substring would reject.
            if(tokenClose < token)
               return "";
            match.text = xml.substring(token, tokenClose);
            match.position = tokenEnd;
         }
         else
         {
            // no closing tag: treat as self-closing tag, eg <Attachment x='...'/>
            selfClosed = true;
            // For a self-closed element the next search starts just after its '>'.
            match.position = token;
            match.text = "";
         }
         ret = decodeText(el, match.text);
      }
      else
      {
         int token = xml.indexOf(">", tagIdx) + 1;
         int tokenClose = -1;
         if((tokenClose = xml.indexOf("</" + el + ">", token)) > -1)
         {
            if(tokenClose < token)
               return "";
            if(!checkOnly)
               ret = decodeText(el, xml.substring(token, tokenClose));
            else
               ret = "checkOK";
         }
         else
         {
            selfClosed = true;
            ret = "";
         }
      }

      // attribute values were requested
      if(!skipAttributes)
      {
         // Attributes of a self-closed element end at "/>"; otherwise at the first '>'. A '>'
         // inside an attribute value would cut the range short.
         String attrTerminator = ">";
         if(selfClosed)
            attrTerminator = "/>";
         // bound it
         int attrEnd;

         if((attrEnd = xml.indexOf(attrTerminator, tagIdx)) == -1)
            return "";

         // The range starts right after "<el", so it holds only the attribute text.
         String attrRange = xml.substring(tagIdx + ("<" + el).length(), attrEnd);
         int attrPos;
         for(int i = 0; i < attrs.length; i++)
         {
            // A plain substring match, so an attribute whose name ends with the requested name can
            // match, e.g. "xid=" for "id".
            if((attrPos = attrRange.indexOf(attrs[i] + "=")) == -1)
               attrVals[i] = "";
            else
            {
               String afterEquals;
               String value;
               String tempAttrRange;
               // Double quotes are tried first; a value in single quotes is used only when no '"'
               // follows the '=' at all.
               if((afterEquals = attrRange.substring(attrPos + (attrs[i] + "=").length())).indexOf("\"") > -1)
               {
                  value = (tempAttrRange = afterEquals.substring(afterEquals.indexOf("\"") + 1)).substring(0, tempAttrRange.indexOf("\""));
               }
               else if((afterEquals = attrRange.substring(attrPos + (attrs[i] + "=").length())).indexOf("'") > -1)
               {
                  value = (tempAttrRange = afterEquals.substring(afterEquals.indexOf("'") + 1)).substring(0, tempAttrRange.indexOf("'"));
               }
               else
               {
                  attrVals[i] = "";
                  continue;
               }
               // Attribute values are always entity-decoded, because an empty tag name counts as
               // known.
               attrVals[i] = decodeText("", value);
            }
         }
      }

      return ret;
   }

   public SyncMessage(String xml, SyncCommand[] commands)
   {
      this.xml = xml;

      String msgHdr = xml;

      msgHdr = getElementText(msgHdr, "SyncHdr");

      String syncHdrContent = getElementText(msgHdr, "VerDTD");

      syncHdrContent = getElementText(msgHdr, "VerProto");

      sessionId = getElementText(msgHdr, "SessionID");

      syncHdrContent = getElementText(msgHdr, "MsgID");

      // the local URI comes from the header's Source, or for command type 16 from the default provider
      if(commands[0].opType != 16)
      {
         syncHdrContent = getElementText(msgHdr, "Target");

         getElementText(syncHdrContent, "LocURI");

         syncHdrContent = getElementText(getElementText(msgHdr, "Source"), "LocURI");
      }
      else
      {
         String provider = AccountConfig.getProviderField((int)AccountConfig.getDefaultProvider(), (short)20);
         syncHdrContent = "/email/" + provider;
      }
      localUri = syncHdrContent;

      // Extract the Status if present, including anchor and auth challenge
      syncBody = getElementText(xml, "SyncBody");
      String tmpStatus = "";
      TagMatch match = new TagMatch();
      // Only the first Status element is read; the body is cut to start after it.
      if(SyncMessage.findElement(syncBody, match.position, "Status", match))
      {
         tmpStatus = statusText = match.text;
         // The body keeps only text after the Status element.
         syncBody = syncBody.substring(match.position, syncBody.length());
      }

      // A message with no Status is treated as status 200.
      if(MailTextUtils.isNullOrEmpty(tmpStatus))
         status = 200;
      else
      {
         try
         {
            // A missing or non-numeric Data value leaves status at -1.
            status = (short)Integer.parseInt(getElementText(tmpStatus, "Data"));
         }
         catch(NumberFormatException e)
         {
            status = -1;
         }

         String anchor = "";
         if(!MailTextUtils.isNullOrEmpty(anchor = getElementText(tmpStatus, "Anchor")))
         {
            nextAnchor = getElementText(anchor, "Next");
         }

         String chal = "";
         if(!MailTextUtils.isNullOrEmpty(chal = getElementText(tmpStatus, "Chal")))
         {
            authRequired = "ozmail:auth-passcode".equals(getElementText(chal, "Type"));
         }
      }

      itemsByName = new Hashtable(commands.length);
      itemsById = new Hashtable(commands.length);
      // Each command contributes only its first item; a later item with the same name or id
      // replaces the earlier one.
      for(int i = 0; i < commands.length; i++)
      {
         SyncCommand cmd = commands[i];
         cmd.getItemCount();
         SyncField item;
         item = cmd.getItem(0);
         itemsByName.put(item.name, item);
         itemsById.put(new Short(item.fieldId), item);
      }
   }

   /**
    * Returns -1 when no item has this id.
    */
   public final short getValueById(short id)
   {
      SyncField item = (SyncField)itemsById.get(new Short(id));
      if(item == null)
         return -1;
      else
         return item.value;
   }

   public final String getNameById(short id)
   {
      SyncField item = (SyncField)itemsById.get(new Short(id));
      if(item == null)
         return "";
      else
         return item.name;
   }

   /**
    * Unknown or empty names are ignored.
    */
   public final void setValueByName(String name, short value)
   {
      if(MailTextUtils.isNullOrEmpty(name))
         return;
      SyncField item = (SyncField)itemsByName.get(name);
      if(item == null)
         return;
      item.value = value;
   }

   public final String getXml()
   {
      return xml;
   }
}
