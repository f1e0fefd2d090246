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
    private String cmdId;
    private String[] params;
    private String[] ids;
    private int[] counts;
    private boolean[] flags;
    private Object[] extras;
    private String sessionPrefix;
    private int sequence;
    private static int messageCounter = 100;
    private static int slotCount;
    public final static int moveSrcMailbox;
    private static int moveSrcMailboxId;
    public final static int moveDstMailbox;
    private static int moveDstMailboxId;
    public final static int moveSrcMessage;
    private static int moveSrcMessageId;
    private static int fieldCount;
    private static int accountEmailIndex;
    private static int incomingAddrIndex;
    private static int incomingSecIndex;
    private static int incomingAuthIndex;
    private static int outgoingAddrIndex;
    private static int outgoingSecIndex;
    private static int outgoingAuthIndex;
    private static int serviceTypeIndex;
    private Vector items;
    public Config settings;
    public short opType;
    
    public final SyncField getItem(int i)
    {
        if(items!=null)
            return (SyncField) items.elementAt(i);
        
        return null;
    }

    public final int getItemCount()
    {
        if(items==null)
            return -1;

        return items.size();
    }

    private SyncCommand()
    {
        items=new Vector(1);
        sequence=0;
    }
    
    private SyncCommand(short opType, String[] params, String[] ids, int[] counts, boolean[] flags, Object[] extras)
    {
        this();
        this.opType=opType;
        this.sessionPrefix=nextSessionCounter();
        this.params=params;
        this.ids=ids;
        this.counts=counts;
        this.flags=flags;
        this.extras=extras;
        this.settings=new Config();
        this.cmdId=nextMessageId();
    }

    
    public final String getCmdId()
    {
        return cmdId;
    }
    
    public final String getValue(int i)
    {
        return ids[i];
    }
    
    public static final SyncCommand createAccount(SyncCommand item, String[] params, String type, String at, String emailAddress, String accountName, String seconds, String intervalType, String ar, String[] toNames, String[] to, String[] cc, String[] bcc, String aid, String smtpServer, String pop3Server)
    {
        return new SyncCommand((short)0,params,new String[]{type,at,emailAddress,accountName,seconds,intervalType,ar,aid,smtpServer,pop3Server},null,null,new Object[]{null,to,cc,bcc});
    }
    
    public static final SyncCommand createAccountGet(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)1,params,null,null,null,null);
    }
    
    public static final SyncCommand createMailboxGet(SyncCommand item, String[] params, String accountName, String accountRecords, String mbox, String mboxRecords)
    {
        return new SyncCommand((short)3,params,new String[]{accountName,accountRecords,mbox,mboxRecords},null,null,null);
    }
    
    public static final SyncCommand createPreviewGet(SyncCommand item, String[] params, String accountName, String mbox, int index, String[] flags, String[] records)
    {
        return new SyncCommand((short)22,params,new String[]{accountName,mbox},new int[]{index},null,new Object[]{flags,records});
    }
    
    public static final SyncCommand createProfileGet(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)23,params,null,null,null,null);
    }
    
    public static final SyncCommand createMessageGet(SyncCommand item, String[] params, int index, String accountName, String accountRecords, String mbox, String mboxRecords, boolean dummy)
    {
        return new SyncCommand((short)2,params,new String[]{accountName,accountRecords,mbox,mboxRecords},new int[]{index},new boolean[]{dummy},null);
    }
    
    public static final SyncCommand createReplyAll(SyncCommand item, String[] params, String itemId, String inboxName, String inboxRecords, String synchdr, String recs, String my, String aid, String[] toNames, String[] to, String[] cc, String[] bcc, String mime_version, String plaintext, String xml_value)
    {
        return new SyncCommand((short)4,params,new String[]{itemId,inboxName,inboxRecords,synchdr,recs,my,aid,mime_version,plaintext,xml_value},null,null,new Object[]{null,to,cc,bcc});
    }
    
    public static final SyncCommand createSend(SyncCommand item, String[] params, String itemId, String inboxName, String inboxRecords, String synchdr, String recs, String my, String aid, String[] toNames, String[] to, String[] cc, String[] bcc, String mime_version, String plaintext, String xml_value)
    {
        return new SyncCommand((short)5,params,new String[]{itemId,inboxName,inboxRecords,synchdr,recs,my,aid,mime_version,plaintext,xml_value},null,null,new Object[]{toNames,to,cc,bcc});
    }
    
    public static final SyncCommand createDelete(SyncCommand item, String[] params, String accountName, String accountRecords, String mbox, String mboxRecords)
    {
        return new SyncCommand((short)6,params,new String[]{accountName,accountRecords,mbox,mboxRecords},null,null,null);
    }
    
    public static final SyncCommand createReplace(SyncCommand item, String[] params, String cmdId, String itemId, String recs, String messageId, short[] shorts, boolean[]flags)
    {
        return new SyncCommand((short)11,params,new String[]{cmdId,itemId,recs,messageId},null,flags,new Object[]{shorts});
    }
    
    public static final SyncCommand createReply(SyncCommand item, String[] params, String cmdId, String itemId, String recs, String messageId, String entryName, String AccountRec, String mbox, String[] toNames, String[] to, String[] cc, String[] bcc, String host, String reply, String receivers)
    {
        return new SyncCommand((short)12,params,new String[]{cmdId,itemId,recs,messageId,entryName,AccountRec,mbox,host,reply,receivers},null,null,new Object[]{null,to,cc,bcc});
    }
    
    public static final SyncCommand createProfileQuery(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)14,params,null,null,null,null);
    }
    
    public static final SyncCommand createUpgradeQuery(SyncCommand item, String[] params)
    {
        return new SyncCommand((short)16,params,null,null,null,null);
    }
    
    public static final SyncCommand createProfileReplace(SyncCommand item, String[] params, String value, String sequenceId, String entryName, int index)
    {
        return new SyncCommand((short)15,params,new String[]{sequenceId,value,entryName},new int[]{index},null,null);
    }
    
    public static final SyncCommand createMove(
                SyncCommand item, String[] params, 
                String item1, String item2, String item3, String item4, String item5, String item6)
    {
        String[] sync_Locs=new String[slotCount];
        sync_Locs[moveSrcMailbox]=item1;
        sync_Locs[moveSrcMailboxId]=item2;
        sync_Locs[moveDstMailbox]=item3;
        sync_Locs[moveDstMailboxId]=item4;
        sync_Locs[moveSrcMessage]=item5;
        sync_Locs[moveSrcMessageId]=item6;
        
        return new SyncCommand((short)9, params, sync_Locs, null, null, null);
    }

    public static final SyncCommand createFindService(SyncCommand item, String[] params, String email)
    {
        return new SyncCommand((short)18, params, new String[]{email}, null, null, null);
    }

    public static final SyncCommand createProviderCreate(
                SyncCommand item, String[] params, 
                String service,String testMode,String serviceAction,String email,String username,
                String password,String inClearText,String outClearText)
    {
        String[] sync_Fields=new String[fieldCount];
        sync_Fields[accountEmailIndex]=service;
        sync_Fields[incomingAddrIndex]=testMode;
        sync_Fields[incomingSecIndex]=serviceAction;
        sync_Fields[incomingAuthIndex]=email;
        sync_Fields[outgoingAddrIndex]=username;
        sync_Fields[outgoingSecIndex]=password;
        sync_Fields[outgoingAuthIndex]=inClearText;
        sync_Fields[serviceTypeIndex]=outClearText;
        
        return new SyncCommand((short)19, params, sync_Fields, null, null, null);
    }

    public static final SyncCommand createProfileReplaceDefault(SyncCommand item, String[] params, int index)
    {
        return new SyncCommand((short)17,params,null,new int[]{0},null,null);
    }
    
    private String nextSessionCounter()
    {
        String text;
        synchronized(SyncCommand.class)
        {
            messageCounter = 100 + ((messageCounter-100+1)%100);
            text=Integer.toString(messageCounter);
        }
        
        return text;
    }
    
    private String nextMessageId()
    {
        sequence = (sequence+1)%100;
        String seqPart=Integer.toString(sequence);
        if(seqPart.length() < "100".length()-1)
            seqPart=AccountConfig.padWithZeros(true,'0',"100".length()-1,seqPart);
        
        String id=new StringBuffer().append(sessionPrefix).append(seqPart).toString();
        items.addElement(settings.createEntry(opType, id, (short)200));
        return id;
    }
    
    public final void setCredentials(String username, String password)
    {
        if(MailTextUtils.isNullOrEmpty(username) || MailTextUtils.isNullOrEmpty(password) )
            return;
 
        String credentials = new StringBuffer().append(username).append(":").append(password).toString();
        this.params[3]=Base64Codec.encode(credentials.getBytes());        
    }
    
    public static byte[] toBytes(SyncCommand[] cmds)
    {
        StringBuffer buffer = new StringBuffer();        
        StringBuffer xmlBuffer = null;
        
        for (int i = 0; i < cmds.length; i++)
        {
            SyncCommand t = cmds[i];
            short opType = t.opType;
            
            if (i == 0)
            {
                xmlBuffer = new StringBuffer();           
                String session_number = t.sessionPrefix;
                String[] params = t.params;

                if (opType == 16)
                {
                    params[1] = Template.EMPTY_STRING; //account
                    params[5] = Template.EMPTY_STRING; //options
                }

                if (opType == 18)
                {
                    params[1] = Template.EMPTY_STRING; //account
                }

                String syncml = null;
                if (MailTextUtils.isNullOrEmpty(params[3]))
                {
                    //no credentials
                    if (MailTextUtils.isNullOrEmpty(params[1]))
                    {                        
                        syncml = Template.fillTemplate(
                                new StringBuffer().
                                //head
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%3</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],session_number,params[4]});
                    } 

                    else
                    {                        
                        syncml = Template.fillTemplate(
                                new StringBuffer().
                                //head
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],session_number,new StringBuffer().append(params[1]).append((MailTextUtils.isNullOrEmpty(params[5])) ? Template.EMPTY_STRING : new StringBuffer().append("?").append(params[5]).toString()).toString(),params[1],params[4]});
                    }
                } 
                
                else
                {
                    //with basic-auth credentials
                    if(MailTextUtils.isNullOrEmpty(params[1]))
                    {
                        //no account record
                        syncml = Template.fillTemplate(
                                new StringBuffer().
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%3</Type></Meta><Data>%4</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],session_number,params[6],params[3],params[4]});
                    } 
                    else
                    {
                        //with account record
                        syncml = Template.fillTemplate(
                                new StringBuffer().
                                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%5</Type></Meta><Data>%6</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%7</DevID></Devinf></Data></Meta></SyncHdr>").
                                toString(),
                                new String[]{params[0],session_number,params[1],params[1],params[6],params[3],params[4]});
                    }
                }

                xmlBuffer.append(syncml);
                xmlBuffer.append("<SyncBody>");
            }

            String xmlstring = null;
            if (opType == 6)
            {
                String msgloc = buildLocUri("./MessageView/", t.ids[1], t.ids[3]);
                String mboxloc = buildLocUri("./MailboxView/", t.ids[0], t.ids[2]);

                xmlstring = Template.fillTemplate(
                        new StringBuffer().
                        append("<Delete><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>Delete</LocName></Target><TargetParent><LocURI>%3</LocURI></TargetParent></Item></Delete>").
                        toString(), new String[]{t.cmdId,msgloc,mboxloc});

                xmlBuffer.append(xmlstring);
            } 
            
            else if (opType == 1)
            {
                xmlstring = Template.fillTemplate(
                        new StringBuffer().
                        append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AccountView/</LocURI></Target></Item></Get>").
                        toString(),
                        new String[]{t.cmdId});

                xmlBuffer.append(xmlstring);
            } 
            
            else if (opType == 2)
            {
                StringBuffer filter = new StringBuffer();
                if (t.settings != null)
                {
                    if(!MailTextUtils.isNullOrEmpty(t.ids[2]))
                    {
                        String msgloc = buildLocUri("./MessageView/", t.ids[2], t.ids[3]);
                        String xmlFilter = Template.fillTemplate(
                                new StringBuffer().
                                append("<Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"mode\">relative</PropParam><PropParam name=\"direction\">%1</PropParam><PropParam name=\"message\">%2</PropParam></OzMail></Data></Item></Record></Filter>").
                                toString(),
                                new String[]{t.settings.stringValues[1],msgloc});

                        filter.append(xmlFilter);
                    }
                }

                String mailboxloc = buildLocUri("./MailboxView/", t.ids[0], t.ids[1]);
                xmlstring = Template.fillTemplate(
                        new StringBuffer().
                        append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI>%3</Target></Item></Get>").
                        toString(),
                        new String[]{t.cmdId,mailboxloc,filter.toString()});


                xmlBuffer.append(xmlstring);
            } 
            
            else if (opType == 11)
            {
                String msgloc = buildLocUri("./MessageView/", t.ids[1], t.ids[3]);
                String mboxloc = buildLocUri("./MailboxView/", t.ids[0], t.ids[2]);                
                String seen = (t.flags[0]) ? "true" : "false";

                xmlstring = Template.fillTemplate(
                        new StringBuffer().
                        append("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI></Target><TargetParent><LocURI>%3</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header seen=\"%4\"/></Message></OzMail></Data></Item></Replace>").
                        toString(),
                        new String[]{t.cmdId,msgloc,mboxloc,seen});

                xmlBuffer.append(xmlstring);
            } 
            
            else if ((opType == 5) ||
                (opType == 12) ||
                (opType == 4) ||
                (opType == 0))
            {
                String msgloc = buildLocUri("./MessageView/", t.ids[1], t.ids[3]);                
                String sync_Method = (opType == 5) ? "Send" : ((opType == 12) ? "ReplyAll" : ((opType == 4) ? "Reply" : "Forward"));
                String mboxloc = buildLocUri("./MailboxView/", t.ids[0], t.ids[2]);
                String cookie_details = escapeXml(t.ids[4]); //subject                 
                String requestTag = (MailTextUtils.isNullOrEmpty(t.ids[6])) ? EMPTY_STRING : escapeXml(t.ids[6]);
                String refTag = (MailTextUtils.isNullOrEmpty(t.ids[5])) ? EMPTY_STRING : escapeXml(t.ids[5]);

                //build recipients
                String recipients = buildElement("To", buildRecipients((String[])t.extras[1],((String[])t.extras[0] != null) ? (String[])t.extras[0] : null));                
                String Cc_recipients = ((String[])t.extras[2] == null)?EMPTY_STRING: (((String[])t.extras[2]).length == 0) ? EMPTY_STRING : buildElement("Cc", buildRecipients((String[])t.extras[2], null));                
                String Bcc_recipients = ((String[])t.extras[3] == null)?EMPTY_STRING: (((String[])t.extras[3]).length == 0) ? EMPTY_STRING : buildElement("Bcc", buildRecipients((String[])t.extras[3], null));
                                
                //other
                String date = buildElement("Date",escapeXml(t.ids[7]));
                String none="";                
                String size = (MailTextUtils.isNullOrEmpty(t.ids[8])) ? "0" : Integer.toString(t.ids[8].length());                
                String text = (MailTextUtils.isNullOrEmpty(t.ids[8])) ? EMPTY_STRING : escapeXml(t.ids[8]); //message body
                String preview = (MailTextUtils.isNullOrEmpty(t.ids[9])) ? EMPTY_STRING : t.ids[9];
                
                xmlstring = Template.fillTemplate(
                        new StringBuffer().
                        append("<Put><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>%3</LocName></Target><TargetParent><LocURI>%4</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header><Subject>%5</Subject><From address=\"%6\">%7</From>%8%9%a%b%c</Header><Content><ContentData currentsize=\"%d\">%e</ContentData></Content>%f</Message></OzMail></Data></Item></Put>").
                        toString(),
                        new String[]{t.cmdId,msgloc,sync_Method,mboxloc,cookie_details,requestTag,refTag,recipients,Cc_recipients,Bcc_recipients,date,none,size,text,preview});

                xmlBuffer.append(xmlstring);
            } 
            
            else if (opType == 3)
            {
                String msgloc = buildLocUri("./MessageView/", t.ids[1], t.ids[3]);                
                String mboxloc = buildLocUri("./MailboxView/", t.ids[0], t.ids[2]);

                xmlstring = Template.fillTemplate(
                        new StringBuffer().
                        append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>").
                        toString(),
                        new String[]{t.cmdId,msgloc,Integer.toString(t.settings.counts[0]),Integer.toString(t.settings.counts[1]),mboxloc});

                xmlBuffer.append(xmlstring);
            } 
            
            else if(opType == 22)
            {
                //previews
                for(int x=0; x < t.counts[0]; x++)
                {
                    t.cmdId = t.nextMessageId();
                    
                    String[] sync_LocBytes = (String[])t.extras[0];
                    String[] sync_entryBytes = (String[])t.extras[1];
                    
                    String msgloc = buildLocUri("./MessagePreview/", sync_LocBytes[x], sync_entryBytes[x]);
                    String mboxloc = buildLocUri("./MailboxView/", t.ids[0], t.ids[1]);

                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>").
                            toString(),
                            new String[]{t.cmdId,msgloc,Integer.toString(t.settings.counts[0]),Integer.toString(t.settings.counts[1]),mboxloc});

                    xmlBuffer.append(xmlstring);
                }
            }             
            
            else if (opType == 23)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item>\t<Data><OzMail xmlns=\"syncml:ozmail\">\t<PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"entry\">preloadcount</PropParam><PropParam name=\"entry\">preloadtype</PropParam></OzMail></Data></Item></Field></Filter></Target></Item></Get>").
                            toString(),
                            new String[]{t.cmdId,t.settings.keyValue[0]});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 15)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>").
                            toString(),
                            new String[]{t.cmdId,Config.keys[1],Config.answers[0],t.settings.modeValue[0]});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 17)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>").
                            toString(),
                            new String[]{t.cmdId,Config.keys[0],Config.statusNames[0],t.settings.acceptedValue[0]});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 14)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record></Filter></Target></Item></Get>").
                            toString(),
                            new String[]{t.cmdId,t.settings.keyValue[0]});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 16)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./SoftwareUpgrade</LocURI></Target></Item></Get>").
                            toString(),
                            new String[]{t.cmdId});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 18)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Get><CmdID>%1</CmdID><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProviderView/Find</LocURI><Filter><Record><Item><Data><OzMail xmlns='syncml:ozmail'><FindService><Email>%2</Email></FindService></OzMail></Data></Item></Record></Filter></Target></Item></Get>").
                            toString(),
                            new String[]{t.cmdId,escapeXml(t.ids[0])});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 19)
                {
                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Put><CmdID>%1</CmdID><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProviderView/Create</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><CreateService><EmailAddress>%2</EmailAddress><IncomingAddress>%3</IncomingAddress><IncomingSecurity>%4</IncomingSecurity><IncomingAuthScheme>%5</IncomingAuthScheme><OutgoingAddress>%6</OutgoingAddress><OutgoingSecurity>%7</OutgoingSecurity><OutgoingAuthScheme>%8</OutgoingAuthScheme><ServiceType>%9</ServiceType></CreateService></OzMail></Data></Item></Put>").
                            toString(), new String[]{t.cmdId,escapeXml(t.ids[accountEmailIndex]),escapeXml(t.ids[incomingAddrIndex]),escapeXml(t.ids[incomingSecIndex]),
                        escapeXml(t.ids[incomingAuthIndex]),escapeXml(t.ids[outgoingAddrIndex]),escapeXml(t.ids[outgoingSecIndex]),escapeXml(t.ids[outgoingAuthIndex]),escapeXml(t.ids[serviceTypeIndex])});

                    xmlBuffer.append(xmlstring);
                } 
                
                else if (opType == 9)
                {
                    String srcmboxloc = buildLocUri("./MailboxView/", t.ids[SyncCommand.moveSrcMailbox], t.ids[moveSrcMailboxId]);
                    String smsgloc = buildLocUri("./MessageView/", t.ids[moveSrcMessage], t.ids[moveSrcMessageId]);
                    String dstmboxloc = buildLocUri("./MailboxView/", t.ids[moveDstMailbox], t.ids[moveDstMailboxId]);

                    xmlstring = Template.fillTemplate(
                            new StringBuffer().
                            append("<Move><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Source><LocURI>%2</LocURI><Filter><Record><Item><Target><LocURI>%3</LocURI></Target></Item></Record></Filter></Source><Target><LocURI>%4</LocURI></Target></Item></Move>").
                            toString(),
                            new String[]{t.cmdId,srcmboxloc,smsgloc,dstmboxloc});
                            
                    xmlBuffer.append(xmlstring);
                }
            }

            if (xmlBuffer != null)
            {
                xmlBuffer.append("</SyncBody></SyncML>");
                String final_content = xmlBuffer.toString();

                try
                {
                    return final_content.getBytes("UTF-8");
                } 
                
                catch (Exception e)
                {
                    return final_content.getBytes();
                }
            }
        return "".getBytes();                
    }

    private static String buildLocUri(String cmd,String nsName,String method){
        return new StringBuffer().append(cmd).append(nsName).append((method!=null && method.length()>0)?"?" + method:"").toString();

    }
    
    private static String escapeXml(String s)
    {
        if(MailTextUtils.isNullOrEmpty(s))
            return "";
        
        int str_length = SyncMessage.entityChars.length;
        String escaped_val=s;
        
        for(int i=0; i < str_length; i++)
        {
            StringBuffer str = new StringBuffer(escaped_val);
            int old = 0, indexPos = 0;
            
            indexPos=escaped_val.indexOf(SyncMessage.entityChars[i],indexPos);
            while(indexPos != -1)
            {
                str.setCharAt(indexPos+old,'&');
                str.insert(indexPos+old+1,new StringBuffer().append(SyncMessage.entityNames[i]).append(";").toString());
                old = old + SyncMessage.entityNames[i].length()+1;
                if (indexPos >= escaped_val.length())
                    indexPos=-1;
                
                else
                    indexPos=escaped_val.indexOf(SyncMessage.entityChars[i],indexPos+1);
            }
            escaped_val=str.toString();
        }
        
        return escaped_val;
    }
    
    private static final String buildRecipients(String[] m, String[] email_addr)
    {
        String rcp = "Recipient";
        String at = "address";
        StringBuffer recipients = new StringBuffer();

        if (m == null)
            return "";
        
        if (email_addr != null)
        {
            for (int recp_counter = 0; (recp_counter < email_addr.length) && (recp_counter < m.length); recp_counter++)
            {
                String name = (MailTextUtils.isNullOrEmpty(email_addr[recp_counter])) ? EMPTY_STRING : escapeXml(email_addr[recp_counter]);
                String attrib = (MailTextUtils.isNullOrEmpty(at)) ? EMPTY_STRING : new StringBuffer().append(at).append("=\"").toString();                
                String address = (MailTextUtils.isNullOrEmpty(m[recp_counter])) ? EMPTY_STRING : escapeXml(m[recp_counter]);
                String ok = new StringBuffer().append(attrib).append(address).append("\"").toString();
                recipients.append(buildElementWithAttrs(rcp, name, ok));
            }
        } 
        
        else
        {
            for (int recp_counter = 0; recp_counter < m.length; recp_counter++)
            {
                String attrib = (MailTextUtils.isNullOrEmpty(at)) ? EMPTY_STRING : new StringBuffer().append(at).append("=\"").toString();                
                String address = (MailTextUtils.isNullOrEmpty(m[recp_counter])) ? EMPTY_STRING : escapeXml(m[recp_counter]);
                String ok = new StringBuffer().append(attrib).append(address).append("\"").toString();
                recipients.append(buildElementWithAttrs(rcp, EMPTY_STRING, ok));
            }
        }

        return recipients.toString();
    }
    
    private static String buildElement(String name, String value)
    {
        return buildElementWithAttrs(name, value, EMPTY_STRING);
    }
    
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

    static
    {
        int index=0;
        slotCount = 0;
        slotCount = index + 1;
        moveSrcMailbox = 0;        
        moveSrcMailboxId = slotCount++;
        moveDstMailbox = slotCount++;
        moveDstMailboxId = slotCount++;
        moveSrcMessage = slotCount++;
        moveSrcMessageId = slotCount++;
        fieldCount = 0;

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
