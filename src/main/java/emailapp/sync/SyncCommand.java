/*
 * Builds SyncML 1.2 request messages for a mail service. Static factories pack each operation into
 * a SyncCommand whose opType picks an XML branch in toBytes, and toBytes turns an array of
 * commands into one UTF-8 document. The operations cover header, body and preview fetches, sends,
 * replies, forwards, deletes, moves, flag and profile changes, and provider lookup and creation.
 * Each constructor call takes a message number from a class-wide counter. It builds the command id
 * from that number and a per-instance sequence, and records an entry from settings.createEntry in
 * items. The SyncHdr comes from the first command's params, which setCredentials may fill and
 * toBytes may blank; the commands then add body elements in array order.
 */
package emailapp.sync;

import emailapp.codec.Base64Codec;
import emailapp.fetch.Template;
import emailapp.mailbox.AccountConfig;
import emailapp.syncml.SyncMessage;
import emailapp.syncml2.Config;
import emailapp.syncml2.SyncField;
import emailapp.util.MailTextUtils;

import java.util.Vector;

public final class SyncCommand extends Template
  {
    /**
     * Command id written into the CmdID of this command's body element; set in the constructor,
     * and for previews replaced once per preview message.
     */
    private String cmdId;
    /**
     * Header parameters; toBytes reads elements 0 to 6 of the first command only and writes slots
     * 1, 3 and 5. The array is held by reference, so setCredentials and toBytes write into the
     * caller's array.
     */
    private String[] params;
    /**
     * String payload whose layout depends on opType. Message commands start with mailbox id,
     * message id and their queries; the Put types add subject, sender name, sender address, date,
     * body and extra XML at 4 to 9. Moves and provider creation use the static index fields.
     */
    private String[] ids;
    /**
     * Integer payload: the preview count for opType 22, or a single index for header lists and
     * profile replaces.
     */
    private int[] counts;
    /**
     * Boolean payload; toBytes reads flags[0] only for the seen replace.
     */
    private boolean[] flags;
    /**
     * Array payload. The Put types hold to-names, to, cc and bcc in slots 0 to 3; previews hold
     * the message ids and queries; the seen replace holds its shorts array.
     */
    private Object[] extras;
    /**
     * Three-digit number from nextMessageNumber. It prefixes every cmdId this command issues, and
     * for the first command of a batch it becomes the header MsgID.
     */
    private String messageNumber;
    /**
     * Per-command counter behind the last two characters of cmdId, advanced modulo 100 by
     * nextCmdId.
     */
    private int sequence;
    /**
     * Class-wide counter shared by every instance; nextMessageNumber keeps it between 100 and 199
     * under a lock on the class.
     */
    private static int messageCounter = 100;
    /**
     * Length of the ids array for a move; the static block numbers the move index fields 0 to 5
     * and leaves this at 6.
     */
    private static int slotCount;
    public final static int moveSrcMailbox;
    private static int moveSrcMailboxQuery;
    public final static int moveDstMailbox;
    private static int moveDstMailboxQuery;
    public final static int moveSrcMessage;
    private static int moveSrcMessageQuery;
    /**
     * Length of the ids array for provider creation; the static block numbers the eight field
     * indices 0 to 7 and leaves this at 8.
     */
    private static int fieldCount;
    private static int accountEmailIndex;
    private static int incomingAddrIndex;
    private static int incomingSecIndex;
    private static int incomingAuthIndex;
    private static int outgoingAddrIndex;
    private static int outgoingSecIndex;
    private static int outgoingAuthIndex;
    private static int serviceTypeIndex;
    /**
     * One entry from settings.createEntry per command id issued, so a preview command ends up
     * holding its preview count plus one.
     */
    private Vector items;
    /**
     * Created per command before the first id is issued; it supplies the entries for items and the
     * values read by the profile, body and header-list branches of toBytes.
     */
    public Config settings;
    /**
     * Selects the XML branch in toBytes. Factory values: 0 forward, 1 account get, 2 header list,
     * 3 body get, 4 reply, 5 send, 6 delete, 9 move, 11 seen, 12 reply all, 14 profile query, 15
     * and 17 profile replaces, 16 upgrade query, 18 find service, 19 provider create, 22 previews,
     * 23 profile get.
     */
    public short opType;
    
    /**
     * Returns the i-th entry of items, where index 0 is the one recorded for the constructor's id;
     * an index past the end throws from Vector.elementAt, and null comes back only when items is
     * null.
     */
    public final SyncField getItem(int i)
    {
        if(items!=null)
            return (SyncField) items.elementAt(i);
        
        return null;
    }

    /**
     * Returns -1 only when items is null; the constructor always creates the Vector and adds one
     * entry, so a built command reports at least 1.
     */
    public final int getItemCount()
    {
        if(items==null)
            return -1;

        return items.size();
    }

    /**
     * Every command starts with an empty one-slot Vector and sequence 0, so the first nextCmdId
     * yields sequence 1.
     */
    private SyncCommand()
    {
        items=new Vector(1);
        sequence=0;
    }
    
    /**
     * Order matters here: nextCmdId prefixes the id with messageNumber and calls
     * settings.createEntry. Both fields must be set before the last line, or it would fail on a
     * null settings.
     */
    private SyncCommand(short opType, String[] params, String[] ids, int[] counts, boolean[] flags, Object[] extras)
    {
        this();
        this.opType=opType;
        this.messageNumber=nextMessageNumber();
        this.params=params;
        this.ids=ids;
        this.counts=counts;
        this.flags=flags;
        this.extras=extras;
        this.settings=new Config();
        this.cmdId=nextCmdId();
    }

    
    public final String getCmdId()
    {
        return cmdId;
    }
    
    /**
     * Returns a raw ids slot; what index i means depends on the factory that built the command,
     * and a command built with null ids throws.
     */
    public final String getValue(int i)
    {
        return ids[i];
    }
    
    /**
     * Lays out ids as mailbox id, message id, mailbox query, message query, subject, sender name,
     * sender address, date, body and extra XML. extras slot 0 stays null, so the To recipients
     * carry no names.
     */
    public static final SyncCommand createForward(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery, String subject, String senderName, String senderAddress, String[] toNames, String[] to, String[] cc, String[] bcc, String date, String body, String extraXml)
    {
        return new SyncCommand((short)0,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery,subject,senderName,senderAddress,date,body,extraXml},null,null,new Object[]{null,to,cc,bcc});
    }
    
    /**
     * Needs only header params; toBytes emits a Get on ./AccountView/.
     */
    public static final SyncCommand createAccountGet(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)1,params,null,null,null,null);
    }
    
    /**
     * Stores four ids: mailbox, message, mailbox query, message query. The offset and maxsize sent
     * with the request come from settings.counts.
     */
    public static final SyncCommand createMessageBodyGet(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery)
    {
        return new SyncCommand((short)3,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery},null,null,null);
    }
    
    /**
     * messageIds and messageQueries must each hold at least count entries, because toBytes emits
     * one Get per message and indexes both up to count minus one.
     */
    public static final SyncCommand createPreviewGet(SyncCommand item, String[] params, String mailboxId, String mailboxQuery, int count, String[] messageIds, String[] messageQueries)
    {
        return new SyncCommand((short)22,params,new String[]{mailboxId,mailboxQuery},new int[]{count},null,new Object[]{messageIds,messageQueries});
    }
    
    public static final SyncCommand createProfileGet(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)23,params,null,null,null,null);
    }
    
    /**
     * ids hold mailbox, mailbox query, anchor message id and anchor query; toBytes adds a relative
     * filter only when the anchor id is non-empty.
     */
    public static final SyncCommand createHeaderListGet(SyncCommand item, String[] params, int index, String mailboxId, String mailboxQuery, String anchorId, String anchorQuery, boolean next)
    {
        return new SyncCommand((short)2,params,new String[]{mailboxId,mailboxQuery,anchorId,anchorQuery},new int[]{index},new boolean[]{next},null);
    }
    
    public static final SyncCommand createReplyToSender(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery, String subject, String senderName, String senderAddress, String[] toNames, String[] to, String[] cc, String[] bcc, String date, String body, String extraXml)
    {
        return new SyncCommand((short)4,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery,subject,senderName,senderAddress,date,body,extraXml},null,null,new Object[]{null,to,cc,bcc});
    }
    
    /**
     * Same layout as createForward except that toNames goes into extras slot 0, so each To
     * recipient pairs with a name by position.
     */
    public static final SyncCommand createSend(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery, String subject, String senderName, String senderAddress, String[] toNames, String[] to, String[] cc, String[] bcc, String date, String body, String extraXml)
    {
        return new SyncCommand((short)5,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery,subject,senderName,senderAddress,date,body,extraXml},null,null,new Object[]{toNames,to,cc,bcc});
    }
    
    /**
     * Ids in mailbox, message, mailbox query, message query order; toBytes emits a Delete on the
     * message with the mailbox as target parent.
     */
    public static final SyncCommand createDelete(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery)
    {
        return new SyncCommand((short)6,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery},null,null,null);
    }
    
    /**
     * flags must hold at least one element, since toBytes writes flags[0] as the seen attribute.
     */
    public static final SyncCommand createSeenReplace(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery, short[] shorts, boolean[]flags)
    {
        return new SyncCommand((short)11,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery},null,flags,new Object[]{shorts});
    }
    
    public static final SyncCommand createReplyToAll(SyncCommand item, String[] params, String mailboxId, String messageId, String mailboxQuery, String messageQuery, String subject, String senderName, String senderAddress, String[] toNames, String[] to, String[] cc, String[] bcc, String date, String body, String extraXml)
    {
        return new SyncCommand((short)12,params,new String[]{mailboxId,messageId,mailboxQuery,messageQuery,subject,senderName,senderAddress,date,body,extraXml},null,null,new Object[]{null,to,cc,bcc});
    }
    
    public static final SyncCommand createProfileQuery(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)14,params,null,null,null,null);
    }
    
    public static final SyncCommand createUpgradeQuery(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)16,params,null,null,null,null);
    }
    
    /**
     * toBytes fills the Replace from Config.keys, Config.answers and settings.modeValue.
     */
    public static final SyncCommand createProfileReplace(SyncCommand item, String[] params, String value, String sequenceId, String entryName, int index)
    {
        return new SyncCommand((short)15,params,new String[]{sequenceId,value,entryName},new int[]{index},null,null);
    }
    
    public static final SyncCommand createMove(
                SyncCommand item, String[] params, 
                String sourceMailbox, String sourceMailboxQuery, String targetMailbox, String targetMailboxQuery, String message, String messageQuery)
    {
        // Sized by slotCount and filled through the static index fields, which the static block
        // fixes at 0 to 5; the move branch of toBytes reads the same slots back.
        String[] locations=new String[slotCount];
        locations[moveSrcMailbox]=sourceMailbox;
        locations[moveSrcMailboxQuery]=sourceMailboxQuery;
        locations[moveDstMailbox]=targetMailbox;
        locations[moveDstMailboxQuery]=targetMailboxQuery;
        locations[moveSrcMessage]=message;
        locations[moveSrcMessageQuery]=messageQuery;
        
        return new SyncCommand((short)9, params, locations, null, null, null);
    }

    /**
     * The single email sits in ids[0]; toBytes escapes it.
     */
    public static final SyncCommand createFindService(SyncCommand item, String[] params, String email)
    {
        return new SyncCommand((short)18, params, new String[]{email}, null, null, null);
    }

    public static final SyncCommand createProviderCreate(
                SyncCommand item, String[] params, 
                String emailAddress,String incomingAddress,String incomingSecurity,String incomingAuthScheme,String outgoingAddress,
                String outgoingSecurity,String outgoingAuthScheme,String serviceType)
    {
        // Sized by fieldCount and filled through indices 0 to 7; the provider branch of toBytes
        // reads them back through the same fields.
        String[] fields=new String[fieldCount];
        fields[accountEmailIndex]=emailAddress;
        fields[incomingAddrIndex]=incomingAddress;
        fields[incomingSecIndex]=incomingSecurity;
        fields[incomingAuthIndex]=incomingAuthScheme;
        fields[outgoingAddrIndex]=outgoingAddress;
        fields[outgoingSecIndex]=outgoingSecurity;
        fields[outgoingAuthIndex]=outgoingAuthScheme;
        fields[serviceTypeIndex]=serviceType;
        
        return new SyncCommand((short)19, params, fields, null, null, null);
    }

    /**
     * Carries a counts array holding 0; toBytes builds the Replace from Config.keys,
     * Config.statusNames and settings.acceptedValue.
     */
    public static final SyncCommand createProfileReplaceDefault(SyncCommand item, String[] params, int index)
    {
        return new SyncCommand((short)17,params,null,new int[]{0},null,null);
    }
    
    /**
     * Returns the next class-wide message number as a three-character string.
     */
    private String nextMessageNumber()
    {
        String text;
        synchronized(SyncCommand.class)
        {
            // Steps through 101, 102 up to 199, then 100, then 101 again: from 199, (99+1)%100 is
            // 0, giving 100. The lock stops two commands built at the same time from reading the
            // same value.
            messageCounter = 100 + ((messageCounter-100+1)%100);
            text=Integer.toString(messageCounter);
        }
        
        return text;
    }
    
    private String nextCmdId()
    {
        // Wraps 99 to 0, so after 100 calls the suffixes repeat.
        sequence = (sequence+1)%100;
        String seqPart=Integer.toString(sequence);
        // "100".length()-1 is 2. Sequence values 0 to 9 are one character long, so they go through
        // AccountConfig.padWithZeros with '0' as fill; values 10 to 99 pass unchanged.
        if(seqPart.length() < "100".length()-1)
            seqPart=AccountConfig.padWithZeros(true,'0',"100".length()-1,seqPart);
        
        // Example: message number 105 and sequence 12 give the id 10512.
        String id=new StringBuffer().append(messageNumber).append(seqPart).toString();
        // Every issued id adds an entry with this opType and 200 as third argument, so items grows
        // on each call, including the per-preview calls made by toBytes.
        items.addElement(settings.createEntry(opType, id, (short)200));
        return id;
    }
    
    /**
     * Leaves params untouched when either part is null or empty, so an earlier credential stays in
     * place.
     */
    public final void setCredentials(String username, String password)
    {
        if(MailTextUtils.isNullOrEmpty(username) || MailTextUtils.isNullOrEmpty(password) )
            return;
 
        String credentials = new StringBuffer().append(username).append(":").append(password).toString();
        // Stores the Base64 form of username:password in params[3], the slot toBytes tests to add
        // a Cred block. getBytes() uses the platform default charset, so non-ASCII characters
        // encode per platform.
        this.params[3]=Base64Codec.encode(credentials.getBytes());        
    }
    
    /**
     * The SyncHdr comes from cmds[0] alone, each command then appends its body elements, and the
     * document is closed once after the loop. An empty array gives an empty byte array, and a
     * command whose opType matches no branch adds nothing.
     */
    public static byte[] toBytes(SyncCommand[] cmds)
    {
        StringBuffer buffer = new StringBuffer();        
        StringBuffer xmlBuffer = null;
        
        for (int i = 0; i < cmds.length; i++)
        {
            SyncCommand command = cmds[i];
            short opType = command.opType;
            
            // Only the first command shapes the header: its messageNumber becomes the MsgID, and
            // the params of later commands, credentials included, are not read.
            if (i == 0)
            {
                xmlBuffer = new StringBuffer();           
                String messageNumber = command.messageNumber;
                String[] params = command.params;

                // The upgrade query, and the find service check below, clear the account slot
                // before the header is chosen, so those batches get a header without a Target;
                // these writes change the caller's params array.
                if (opType == 16)
                {
                    params[1] = Template.EMPTY_STRING; //account
                    params[5] = Template.EMPTY_STRING; //options
                }

                if (opType == 18)
                {
                    params[1] = Template.EMPTY_STRING; //account
                }

                String header = null;
                // Four headers. A non-empty params[3] adds a Cred block typed syncml:auth-basic
                // followed by params[6], with params[3] as data. A non-empty params[1] adds a
                // Target. All four carry SessionID params[0], MsgID messageNumber and DevID
                // params[4].
                if (MailTextUtils.isNullOrEmpty(params[3]))
                {
                    //no credentials
                    if (MailTextUtils.isNullOrEmpty(params[1]))
                    {                        
                        header = Template.fillTemplate(
                                new StringBuffer().
                                //head
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%3</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],messageNumber,params[4]});
                    } 

                    else
                    {                        
                        // Only this credential-free Target appends ?params[5] when params[5] is
                        // non-empty: account acct1 with options x=1 gives LocURI /email/acct1?x=1,
                        // while LocName stays acct1.
                        header = Template.fillTemplate(
                                new StringBuffer().
                                //head
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],messageNumber,new StringBuffer().append(params[1]).append((MailTextUtils.isNullOrEmpty(params[5])) ? Template.EMPTY_STRING : new StringBuffer().append("?").append(params[5]).toString()).toString(),params[1],params[4]});
                    }
                } 
                
                else
                {
                    //with basic-auth credentials
                    if(MailTextUtils.isNullOrEmpty(params[1]))
                    {
                        //no account record
                        header = Template.fillTemplate(
                                new StringBuffer().
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%3</Type></Meta><Data>%4</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],messageNumber,params[6],params[3],params[4]});
                    } 
                    else
                    {
                        //with account record
                        header = Template.fillTemplate(
                                new StringBuffer().
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%5</Type></Meta><Data>%6</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%7</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],messageNumber,params[1],params[1],params[6],params[3],params[4]});
                    }
                }

                // SyncBody opens once here and closes once after the loop, so every command's
                // elements land between the two tags.
                xmlBuffer.append(header);
                xmlBuffer.append("<SyncBody>");
            }

            String commandXml = null;
            if (opType == 6)
            {
                // Message commands build LocURIs with buildLocUri: ids[1] with query ids[3] for
                // the message, and ids[0] with query ids[2] for the mailbox.
                String msgloc = buildLocUri("./MessageView/", command.ids[1], command.ids[3]);
                String mboxloc = buildLocUri("./MailboxView/", command.ids[0], command.ids[2]);

                commandXml = Template.fillTemplate(
                        new StringBuffer().
                        append("<Delete><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>Delete</LocName></Target><TargetParent><LocURI>%3</LocURI></TargetParent></Item></Delete>").
                        toString(), new String[]{command.cmdId,msgloc,mboxloc});

                xmlBuffer.append(commandXml);
            } 
            
            else if (opType == 1)
            {
                commandXml = Template.fillTemplate(
                        new StringBuffer().
                        append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AccountView/</LocURI></Target></Item></Get>").
                        toString(),
                        new String[]{command.cmdId});

                xmlBuffer.append(commandXml);
            } 
            
            else if (opType == 2)
            {
                StringBuffer filter = new StringBuffer();
                // The filter stays empty, leaving a plain Get on the mailbox, unless settings
                // exists and an anchor id is set.
                if (command.settings != null)
                {
                    if(!MailTextUtils.isNullOrEmpty(command.ids[2]))
                    {
                        // Anchor id ids[2] with anchor query ids[3] names the message to page
                        // from; the direction text comes from settings.stringValues[1].
                        String msgloc = buildLocUri("./MessageView/", command.ids[2], command.ids[3]);
                        String xmlFilter = Template.fillTemplate(
                                new StringBuffer().
                                append("<Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"mode\">relative</PropParam><PropParam name=\"direction\">%1</PropParam><PropParam name=\"message\">%2</PropParam></OzMail></Data></Item></Record></Filter>").
                                toString(),
                                new String[]{command.settings.stringValues[1],msgloc});

                        filter.append(xmlFilter);
                    }
                }

                // For header lists the mailbox query sits at ids[1], not at ids[2] as in the
                // message commands.
                String mailboxloc = buildLocUri("./MailboxView/", command.ids[0], command.ids[1]);
                commandXml = Template.fillTemplate(
                        new StringBuffer().
                        append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI>%3</Target></Item></Get>").
                        toString(),
                        new String[]{command.cmdId,mailboxloc,filter.toString()});


                xmlBuffer.append(commandXml);
            } 
            
            else if (opType == 11)
            {
                String msgloc = buildLocUri("./MessageView/", command.ids[1], command.ids[3]);
                String mboxloc = buildLocUri("./MailboxView/", command.ids[0], command.ids[2]);                
                // Only flags[0] is read; true writes seen="true" and false writes seen="false".
                String seen = (command.flags[0]) ? "true" : "false";

                commandXml = Template.fillTemplate(
                        new StringBuffer().
                        append("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI></Target><TargetParent><LocURI>%3</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header seen=\"%4\"/></Message></OzMail></Data></Item></Replace>").
                        toString(),
                        new String[]{command.cmdId,msgloc,mboxloc,seen});

                xmlBuffer.append(commandXml);
            } 
            
            else if ((opType == 5) ||
                (opType == 12) ||
                (opType == 4) ||
                (opType == 0))
            {
                String msgloc = buildLocUri("./MessageView/", command.ids[1], command.ids[3]);                
                // Maps opType 5 to Send, 12 to ReplyAll and 4 to Reply; the only other value
                // reaching here is 0, which maps to Forward. The verb becomes the LocName of the
                // Target.
                String verb = (opType == 5) ? "Send" : ((opType == 12) ? "ReplyAll" : ((opType == 4) ? "Reply" : "Forward"));
                String mboxloc = buildLocUri("./MailboxView/", command.ids[0], command.ids[2]);
                // Subject, sender and body go through escapeXml; null or empty ones become empty
                // text.
                String subject = escapeXml(command.ids[4]); //subject                 
                String senderAddress = (MailTextUtils.isNullOrEmpty(command.ids[6])) ? EMPTY_STRING : escapeXml(command.ids[6]);
                String senderName = (MailTextUtils.isNullOrEmpty(command.ids[5])) ? EMPTY_STRING : escapeXml(command.ids[5]);

                //build recipients
                String recipients = buildElement("To", buildRecipients((String[])command.extras[1],(command.extras[0] != null) ? (String[])command.extras[0] : null));                
                // Cc and Bcc are left out when their array is null or empty. To always appears, as
                // <To/> when there are no addresses.
                String ccRecipients = (command.extras[2] == null)?EMPTY_STRING: (((String[])command.extras[2]).length == 0) ? EMPTY_STRING : buildElement("Cc", buildRecipients((String[])command.extras[2], null));                
                String bccRecipients = (command.extras[3] == null)?EMPTY_STRING: (((String[])command.extras[3]).length == 0) ? EMPTY_STRING : buildElement("Bcc", buildRecipients((String[])command.extras[3], null));
                                
                //other
                String date = buildElement("Date",escapeXml(command.ids[7]));
                // none fills the %b placeholder, so nothing appears between Date and the closing
                // Header tag.
                String none="";                
                // currentsize counts characters of the unescaped body: a body a<b gives 3 even
                // though the escaped text is longer. An empty body gives 0.
                String size = (MailTextUtils.isNullOrEmpty(command.ids[8])) ? "0" : Integer.toString(command.ids[8].length());                
                String body = (MailTextUtils.isNullOrEmpty(command.ids[8])) ? EMPTY_STRING : escapeXml(command.ids[8]); //message body
                // extraXml is placed after Content without escaping, so it has to be well-formed
                // XML already.
                String extraXml = (MailTextUtils.isNullOrEmpty(command.ids[9])) ? EMPTY_STRING : command.ids[9];
                
                // The template uses %1 to %9 and then %a to %f for its fifteen values in array
                // order, so adding or reordering a value means renumbering the placeholders.
                commandXml = Template.fillTemplate(
                        new StringBuffer().
                        append("<Put><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>%3</LocName></Target><TargetParent><LocURI>%4</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header><Subject>%5</Subject><From address=\"%6\">%7</From>%8%9%a%b%c</Header><Content><ContentData currentsize=\"%d\">%e</ContentData></Content>%f</Message></OzMail></Data></Item></Put>").
                        toString(),
                        new String[]{command.cmdId,msgloc,verb,mboxloc,subject,senderAddress,senderName,recipients,ccRecipients,bccRecipients,date,none,size,body,extraXml});

                xmlBuffer.append(commandXml);
            } 
            
            else if (opType == 3)
            {
                String msgloc = buildLocUri("./MessageView/", command.ids[1], command.ids[3]);                
                String mboxloc = buildLocUri("./MailboxView/", command.ids[0], command.ids[2]);

                // offset and maxsize come from settings.counts[0] and counts[1], so they have to
                // be set on settings before serialising.
                commandXml = Template.fillTemplate(
                        new StringBuffer().
                        append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>").
                        toString(),
                        new String[]{command.cmdId,msgloc,Integer.toString(command.settings.counts[0]),Integer.toString(command.settings.counts[1]),mboxloc});

                xmlBuffer.append(commandXml);
            } 
            
            else if(opType == 22)
            {
                //previews
                for(int x=0; x < command.counts[0]; x++)
                {
                    // Each preview gets a fresh id from nextCmdId, which also appends an entry to
                    // items. With message number 105 the constructor's id is 10501, and two
                    // previews then use 10502 and 10503.
                    command.cmdId = command.nextCmdId();
                    
                    // messageIds[x] and messageQueries[x] must exist for every x below counts[0],
                    // or the array access throws.
                    String[] messageIds = (String[])command.extras[0];
                    String[] messageQueries = (String[])command.extras[1];
                    
                    String msgloc = buildLocUri("./MessagePreview/", messageIds[x], messageQueries[x]);
                    String mboxloc = buildLocUri("./MailboxView/", command.ids[0], command.ids[1]);

                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>").
                            toString(),
                            new String[]{command.cmdId,msgloc,Integer.toString(command.settings.counts[0]),Integer.toString(command.settings.counts[1]),mboxloc});

                    xmlBuffer.append(commandXml);
                }
            }             
            
            else if (opType == 23)
                {
                    // The category comes from settings.keyValue[0]; the requested entries
                    // preloadcount and preloadtype are fixed in the template.
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item>\t<Data><OzMail xmlns=\"syncml:ozmail\">\t<PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"entry\">preloadcount</PropParam><PropParam name=\"entry\">preloadtype</PropParam></OzMail></Data></Item></Field></Filter></Target></Item></Get>").
                            toString(),
                            new String[]{command.cmdId,command.settings.keyValue[0]});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 15)
                {
                    // Category, entry id and value come from Config and settings, so these have to
                    // be populated before serialising.
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>").
                            toString(),
                            new String[]{command.cmdId,Config.keys[1],Config.answers[0],command.settings.modeValue[0]});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 17)
                {
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>").
                            toString(),
                            new String[]{command.cmdId,Config.keys[0],Config.statusNames[0],command.settings.acceptedValue[0]});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 14)
                {
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record></Filter></Target></Item></Get>").
                            toString(),
                            new String[]{command.cmdId,command.settings.keyValue[0]});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 16)
                {
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./SoftwareUpgrade</LocURI></Target></Item></Get>").
                            toString(),
                            new String[]{command.cmdId});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 18)
                {
                    // The email is XML-escaped; this template quotes its namespaces with single
                    // quotes, which XML accepts as well.
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProviderView/Find</LocURI><Filter><Record><Item><Data><OzMail xmlns='syncml:ozmail'><FindService><Email>%2</Email></FindService></OzMail></Data></Item></Record></Filter></Target></Item></Get>").
                            toString(),
                            new String[]{command.cmdId,escapeXml(command.ids[0])});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 19)
                {
                    // Each of the eight fields is escaped and read through the same index fields
                    // that createProviderCreate used to store it.
                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Put><CmdID>%1</CmdID><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProviderView/Create</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><CreateService><EmailAddress>%2</EmailAddress><IncomingAddress>%3</IncomingAddress><IncomingSecurity>%4</IncomingSecurity><IncomingAuthScheme>%5</IncomingAuthScheme><OutgoingAddress>%6</OutgoingAddress><OutgoingSecurity>%7</OutgoingSecurity><OutgoingAuthScheme>%8</OutgoingAuthScheme><ServiceType>%9</ServiceType></CreateService></OzMail></Data></Item></Put>").
                            toString(), new String[]{command.cmdId,escapeXml(command.ids[accountEmailIndex]),escapeXml(command.ids[incomingAddrIndex]),escapeXml(command.ids[incomingSecIndex]),
                        escapeXml(command.ids[incomingAuthIndex]),escapeXml(command.ids[outgoingAddrIndex]),escapeXml(command.ids[outgoingSecIndex]),escapeXml(command.ids[outgoingAuthIndex]),escapeXml(command.ids[serviceTypeIndex])});

                    xmlBuffer.append(commandXml);
                } 
                
                else if (opType == 9)
                {
                    // The source message becomes a record filter under the source mailbox, and the
                    // destination mailbox is the Target.
                    String srcmboxloc = buildLocUri("./MailboxView/", command.ids[SyncCommand.moveSrcMailbox], command.ids[moveSrcMailboxQuery]);
                    String smsgloc = buildLocUri("./MessageView/", command.ids[moveSrcMessage], command.ids[moveSrcMessageQuery]);
                    String dstmboxloc = buildLocUri("./MailboxView/", command.ids[moveDstMailbox], command.ids[moveDstMailboxQuery]);

                    commandXml = Template.fillTemplate(
                            new StringBuffer().
                            append("<Move><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Source><LocURI>%2</LocURI><Filter><Record><Item><Target><LocURI>%3</LocURI></Target></Item></Record></Filter></Source><Target><LocURI>%4</LocURI></Target></Item></Move>").
                            toString(),
                            new String[]{command.cmdId,srcmboxloc,smsgloc,dstmboxloc});
                            
                    xmlBuffer.append(commandXml);
                }
            }

            // xmlBuffer is null only when cmds is empty, since the first iteration creates it.
            if (xmlBuffer != null)
            {
                xmlBuffer.append("</SyncBody></SyncML>");
                String content = xmlBuffer.toString();

                try
                {
                    // getBytes with a charset name declares UnsupportedEncodingException; if it is
                    // thrown, the fallback encodes with the platform default.
                    return content.getBytes("UTF-8");
                } 
                
                catch (Exception e)
                {
                    return content.getBytes();
                }
            }
        return "".getBytes();                
    }

    /**
     * Joins prefix, id and, for a non-empty query, ? plus the query, with no escaping:
     * ./MessageView/, 42 and s=1 give ./MessageView/42?s=1. A null id appends the text null.
     */
    private static String buildLocUri(String prefix,String id,String query){
        return new StringBuffer().append(prefix).append(id).append((query!=null && query.length()>0)?"?" + query:"").toString();

    }
    
    /**
     * Replaces each character listed in SyncMessage.entityChars with & followed by the matching
     * SyncMessage.entityNames entry and ;, one pass per entity. Null or empty input yields an
     * empty string.
     */
    private static String escapeXml(String s)
    {
        if(MailTextUtils.isNullOrEmpty(s))
            return "";
        
        int entityCount = SyncMessage.entityChars.length;
        String escaped=s;
        
        // Each pass scans the output of the previous one, so the order of entityChars decides
        // whether the & of an earlier replacement is seen by a later pass.
        for(int i=0; i < entityCount; i++)
        {
            StringBuffer buffer = new StringBuffer(escaped);
            // Matches are found in escaped but edited in buffer, which grows with every insert;
            // shift holds that growth so positions can be carried across.
            int shift = 0, indexPos = 0;
            
            indexPos=escaped.indexOf(SyncMessage.entityChars[i],indexPos);
            while(indexPos != -1)
            {
                buffer.setCharAt(indexPos+shift,'&');
                buffer.insert(indexPos+shift+1,new StringBuffer().append(SyncMessage.entityNames[i]).append(";").toString());
                // Each replacement grows the buffer by the name length plus one for ;, because the
                // matched character itself becomes &. With a two-letter name, a second match at
                // index 3 of escaped lands at buffer index 6.
                shift = shift + SyncMessage.entityNames[i].length()+1;
                if (indexPos >= escaped.length())
                    indexPos=-1;
                
                else
                    indexPos=escaped.indexOf(SyncMessage.entityChars[i],indexPos+1);
            }
            // The next pass works on this pass's result.
            escaped=buffer.toString();
        }
        
        return escaped;
    }
    
    /**
     * Builds one Recipient element per address, each with an address attribute. When names are
     * given, the text is the escaped name and the loop stops at the shorter array. Addresses a@x
     * and b@x with the single name Ann give just one Recipient.
     */
    private static final String buildRecipients(String[] addresses, String[] names)
    {
        String tag = "Recipient";
        String attributeName = "address";
        StringBuffer recipients = new StringBuffer();

        // An empty result here makes the caller's To element self-closing.
        if (addresses == null)
            return "";
        
        if (names != null)
        {
            for (int recp_counter = 0; (recp_counter < names.length) && (recp_counter < addresses.length); recp_counter++)
            {
                String name = (MailTextUtils.isNullOrEmpty(names[recp_counter])) ? EMPTY_STRING : escapeXml(names[recp_counter]);
                String attrib = (MailTextUtils.isNullOrEmpty(attributeName)) ? EMPTY_STRING : new StringBuffer().append(attributeName).append("=\"").toString();                
                String address = (MailTextUtils.isNullOrEmpty(addresses[recp_counter])) ? EMPTY_STRING : escapeXml(addresses[recp_counter]);
                String attributes = new StringBuffer().append(attrib).append(address).append("\"").toString();
                recipients.append(buildElementWithAttrs(tag, name, attributes));
            }
        } 
        
        else
        {
            // Without names every address becomes a self-closing Recipient; an empty address still
            // yields address="".
            for (int recp_counter = 0; recp_counter < addresses.length; recp_counter++)
            {
                String attrib = (MailTextUtils.isNullOrEmpty(attributeName)) ? EMPTY_STRING : new StringBuffer().append(attributeName).append("=\"").toString();                
                String address = (MailTextUtils.isNullOrEmpty(addresses[recp_counter])) ? EMPTY_STRING : escapeXml(addresses[recp_counter]);
                String attributes = new StringBuffer().append(attrib).append(address).append("\"").toString();
                recipients.append(buildElementWithAttrs(tag, EMPTY_STRING, attributes));
            }
        }

        return recipients.toString();
    }
    
    private static String buildElement(String name, String value)
    {
        return buildElementWithAttrs(name, value, EMPTY_STRING);
    }
    
    /**
     * Returns <name attrs>value</name>, or <name attrs/> when value is empty. Name, attributes and
     * value are inserted as given, so callers escape them first.
     */
    private static String buildElementWithAttrs(String name, String value, String attributes)
    {
        StringBuffer element = new StringBuffer();
        element.append("<");
        element.append(name);
        
        if (!MailTextUtils.isNullOrEmpty(attributes))
        {
            element.append(" ");
            element.append(attributes);
        }

        if (MailTextUtils.isNullOrEmpty(value))
        {
            element.append("/>");
        } 
        
        else
        {
            element.append(">");
            element.append(value);
            element.append("</");
            element.append(name);
            element.append(">");
        }

        return element.toString();
    }        

    /**
     * Runs at class initialisation, before any factory can size an array. slotCount starts at 1
     * with moveSrcMailbox 0, and each post-increment hands out the next index, ending with 6 slots
     * for indices 0 to 5.
     */
    static
    {
        int index=0;
        slotCount = 0;
        slotCount = index + 1;
        moveSrcMailbox = 0;        
        moveSrcMailboxQuery = slotCount++;
        moveDstMailbox = slotCount++;
        moveDstMailboxQuery = slotCount++;
        moveSrcMessage = slotCount++;
        moveSrcMessageQuery = slotCount++;
        fieldCount = 0;

        // Same scheme for provider fields: accountEmailIndex 0, the other seven fields 1 to 7,
        // fieldCount 8. The public final move indices are blank finals, so this block must assign
        // each exactly once.
        fieldCount = index + 1;
        accountEmailIndex = 0;
        incomingAddrIndex = fieldCount++;
        incomingSecIndex = fieldCount++;
        incomingAuthIndex = fieldCount++;
        outgoingAddrIndex = fieldCount++;
        outgoingSecIndex = fieldCount++;
        outgoingAuthIndex = fieldCount++;
        serviceTypeIndex = fieldCount++;                        
    }
  }
