package emailapp.sync;

import emailapp.app.MailScreen;
import emailapp.app.UIController;
import emailapp.store.KeyValueStore;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.model.Response;
import emailapp.net.CommandHandler;
import emailapp.net.Job;
import emailapp.net.Session;
import emailapp.net.TransportManager;
import emailapp.util.MailTextUtils;

import java.util.Vector;

/** 
 *  Keeps the drafts, the sent records and the cached folder list in record stores,
 *  processing queued commands on a worker thread
 */
public abstract class DraftSyncer implements CommandHandler, Runnable
{
    private boolean loaded = true;
    public boolean logging = false;
    public boolean active = false;

    private MessageList draftCache;
    private MessageList workingCache;
    public TransportManager transport;

    private KeyValueStore draftStore;
    private Mailbox draftMailbox;
    private KeyValueStore folderStore;
    private KeyValueStore sentStore;
    private String[] sentRecords;

    protected MailScreen mailClient;
    public String folderName;
    private int lastDraftUid = 100101;
    public short kind;

    public String displayName;
    
    private int sequence;
    public String label;
    public String accountId;
    public String password;
    public long lastSync;
    protected short requestMode;
    public boolean readOnly;
    public String senderAddress;
    public boolean dirty;
    public boolean selected;
    public boolean hidden;
    public boolean closing = false;
    // Set while the account cannot reach its server; the message list then uses full pages.
    public boolean offline = false;
    // Text of the last error reported for this account, cleared when a new code is entered.
    public String errorText;
    
    // Worker thread processing the queued commands
    private Thread worker;
    private boolean stopRequested = false;

    private Vector pendingCommands;
    private int minArgs = 1;
    private Object queueLock;
    private Object storeLock;
    protected int state;
    public static Object globalLock = new Object();

    private UIController listener;
    private Vector folderList;

    // the mailbox of each queued command 8, in the order of the commands
    private Vector pendingMailbox = new Vector(1);
    protected String serverUrl;
    public String sourceFolder;

    // allocate the draft syncer for the given message kind
    protected DraftSyncer(String serverUrl, String folderName, short msgKind, String accountId, String label, String senderAddress, String password, String sourceFolder, 
    		              short requestMode, MailScreen mailClient, UIController statusMgr, boolean readOnly, String selectedId, Session session)
    {
    	this.serverUrl = serverUrl;
    	this.folderName = folderName;
    	this.kind = msgKind;
    	this.accountId = accountId;
    	this.label = label;
    	this.senderAddress = senderAddress;
    	this.password = password;
    	this.readOnly = readOnly;
        this.requestMode = requestMode;
        this.mailClient = mailClient;
        this.listener = statusMgr;
        this.state = 1;
        this.sourceFolder = sourceFolder;

        this.stopRequested = false;
                 
        // The worker is started here, before the remaining fields are set, so commands queued
        // below can already be running while the constructor continues.
        this.worker = new Thread(this);
        this.pendingCommands = new Vector(1);
        this.queueLock = new Object();
        this.storeLock = new Object();
        this.worker.start();
        this.worker.setPriority(Thread.MIN_PRIORITY);

    	// Command 3 goes first in the queue. It loads the sent records and the cached folder list,
    	// which command 8 and setSentRecords later depend on.
    	enqueueCommand(3, new String[] {""});
        
        if (!MailTextUtils.isNullOrEmpty(accountId))
        {
            // Create the drafts mailbox
	        draftMailbox = createMailbox("DRAFTS_MB_ID^###^\n", Localizer.getString(Localizer.DRAFTS_TITLE), 10, false);
            draftMailbox.loaded = true;
            // Command 2 reopens the draft store and reloads the drafts into draftMailbox, so the
            // mailbox set just above is replaced once the worker gets to it.
            enqueueCommand(2, new String[] {""});
            
            // Only a selected id that differs from the account label queues a sync. An equal id
            // would only repeat the account's own load.
            if (!MailTextUtils.isNullOrEmpty(selectedId) && !selectedId.equals(accountId))
            {
            	// A valid selected Folder name is provided
            	enqueueCommand(7, new String[] {selectedId});
            }
        } // End if account id provided
        
        // The transport is taken from the session and started after the worker. Commands that run
        // early must therefore not submit jobs.
        this.transport = session.transport;
        this.transport.start();
		this.workingCache = new MessageList(true);
    } // End ctor

    protected abstract Mailbox createMailbox(String imapPath, String label, int width, boolean draft) ;
    // List all mailbox folder
	public abstract String[] getRequestParams();
	
    public final void queueMailbox(Mailbox mbox, Vector uidVector)
    {
    	 pendingMailbox.addElement(mbox);
    	 String[] uids = AccountConfig.toStringArray(uidVector);
    	 enqueueCommand(8, uids);
    }

    private String buildStoreKey(String boxLabel, String ownerKey)
    {
    	// The key is the message reference, the numeric kind and the box label, separated by
    	// newlines. For example, "acc", kind 2 and "Drafts" give "acc\n2\nDrafts". A draft stored
    	// under one kind is never found under another.
    	StringBuffer buffer = new StringBuffer(ownerKey);
    	buffer.append("\n");
    	buffer.append(Integer.toString(this.kind));
    	buffer.append("\n");
    	buffer.append(boxLabel);
    	return buffer.toString();
    }
    
    /****************************************************************
     * This method add an draft email to the local Record store
     * @param destination MailBox that will contains this message
     * @param messageUid the uid of the draft
     ****************************************************************/
    public final boolean loadCachedMessage(Mailbox destination, String messageUid)
    {
        if (destination == null || MailTextUtils.isNullOrEmpty(messageUid))
        {
      	  return false;
        }

    	// storeLock serializes folderStore access with command 8 on the worker thread. Without it,
    	// one thread could close the store while the other is still writing.
    	synchronized (storeLock)
        {
            if (folderStore == null)
            {
    	        folderStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", 
    	        		                       -1, 
    	        		                       -1, 
                                               false, 
                                               "!@$234*@_DRAFTS_FOLDER");
            }

            // The store is opened only around each access and closed again, a pattern every method
            // here follows.
            folderStore.setOpen(true);
            boolean error = !destination.loadStoredBody(folderStore, messageUid, 
    		                                        buildStoreKey(destination.label, accountId), 
    		                                        destination.getCurrent());
            folderStore.setOpen(false);
            return !error; 
        }
    } // End loadCachedMessage
        
	// Dispatch response events to the handler
    // @param code The identifier of command associated to this event
    // @param response The associated response
    // @param context The associated payload
    // @param job The associated job
	protected abstract void dispatch(int code, Response response, Object context, Job job);


    /****************************************************************
     * store the updated draft message stack on the persistent storage
     * @param messageRef The latest message contains into the draft
     ****************************************************************/
    private synchronized void syncDrafts(String ownerKey)
    {
        // The numbers passed to showStatus rise from 25 to 90 across this method, in the order of
        // its steps.
        if (this.listener != null)
        {
            this.listener.showStatus(null, 25, null, null);
        }

        if (this.draftStore == null)
        {
            this.draftStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", 
                                               -1, 
                                               -1, 
                                               false, 
                                               "!@$234*@_DRAFTS_FOLDER");
        }
        KeyValueStore store = this.draftStore;
        
        Mailbox box = new Mailbox("DRAFTS_MB_ID^###^\n", Localizer.getString(Localizer.DRAFTS_TITLE), 10, false);        
        box.loaded = true;
        
        // check if there are no draft
    	if (MailTextUtils.isNullOrEmpty(ownerKey))
        {
    		/* --------------------------------
    		 * Delete all drafts associated with this account
    		 * ---------------------------------*/
    		store.setOpen(true);
            box.deleteFolderRecords(store, buildStoreKey(box.label, accountId));
            store.setOpen(false);
        }
        else
        {
        	this.draftStore.setOpen(true);
            // loadDrafts reloads draftMailbox from the store. It must run before the delete
            // below, which uses draftMailbox.label.
            loadDrafts(ownerKey);
    		this.draftStore.setOpen(false);

            if (this.listener != null) 
            {
                this.listener.showStatus(null, 45, null, null);
            }
        	/* --------------------------------
    		 * Delete the drafts stored under the given key
    		 * ---------------------------------*/
    		this.draftStore.setOpen(true);
            this.draftMailbox.deleteFolderRecords(this.draftStore, buildStoreKey(this.draftMailbox.label, ownerKey));
            this.draftStore.setOpen(false);
        } // End else draft available
        
        if (this.listener != null) 
        {
                this.listener.showStatus(null, 65, null, null);
        }	
        
    	/* --------------------------------
		 * Delete all cached draft message
		 * ---------------------------------*/
    	if (folderStore != null && folderList != null)
        {
    		KeyValueStore cacheStore = folderStore;
            int pos = 0;
            while (pos < folderList.size())
            {
            	// For each cached mailbox, delete this message 
                String path = (String) folderList.elementAt(pos);
                // This is a throwaway mailbox that exists only to reach the delete routine for the
                // cached folder at this path.
                Mailbox cachedMailbox = new Mailbox(path, "", "dummy", (short)0, (short)0, false, false, false, false, 0, 0, 10);
                cacheStore.setOpen(true);
                cachedMailbox.deleteFolderRecords(cacheStore, buildStoreKey(cachedMailbox.label, accountId));
                cacheStore.setOpen(false);
                pos++;
            } 
        }

        if (this.listener != null) 
        {
            this.listener.showStatus(null, 90, null, null);
         }

        return;
    } // End syncDrafts

    /****************************************************************
     * store the current draft message stack on the persistent storage
     * @param messageRef The latest message contains into the draft
     ****************************************************************/
    private synchronized void loadDrafts(String ownerKey)
    {
        // globalLock is static, so draft loads from every DraftSyncer instance are serialized
        // against each other, not only within one instance.
        synchronized (DraftSyncer.globalLock)
        {
        	if (this.listener != null && logging) 
            {
                this.listener.showStatus(null, 10, null, null);
            }
        	Mailbox box = this.createMailbox("DRAFTS_MB_ID^###^\n", Localizer.getString(Localizer.DRAFTS_TITLE), 10, false);
            box.loaded = true;

            if (this.draftStore == null)
            {
                this.draftStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", 
                                                   -1, 
                                                   -1, 
                                                   false, 
                                                   "!@$234*@_DRAFTS_FOLDER");
            }

            if (this.listener != null && logging) 
            {
                this.listener.showStatus(null, 20, null, null);
            }
            
            try
            {
                
                // The drafts are read under a key built from the given message reference, not
                // always from accountId.
                box.retrieveAll(draftStore, -1, true, buildStoreKey(box.label, ownerKey), box.getCurrent());
        	    if (this.listener != null && logging) 
                {
                    this.listener.showStatus(null, 50, null, null);
                }
                
                // The last used uid is stored under a prefixed copy of the same key. storeDrafts
                // writes it there.
                String lastUid = "LD_L@($93482" + buildStoreKey(box.label, ownerKey);
                String[] keys = this.draftStore.readStrings(lastUid);
                
                // When there is not exactly one stored value, the exception below is swallowed and
                // lastDraftUid keeps its current value, starting at 100101.
                if (keys != null && keys.length == 1)
                {
                    try
                    {
                        this.lastDraftUid = Integer.parseInt(keys[0]);
                    }
                    catch(Exception e){}
                }
                else
                {
                    throw new Exception("Invalid mLastDraftsUID!");
                }
            }
            catch (Exception e){}
                    
            if (this.listener != null && logging) 
            {
                this.listener.showStatus(null, 75, null, null);
            }

            // The freshly loaded box replaces draftMailbox even when the read above failed part
            // way.
            this.draftMailbox = box;
            
            if (draftCache != null)
            {
            	draftCache.updateEntry(this.draftMailbox);
            }
        	if (this.listener != null && logging) 
            {
                this.listener.showStatus(null, 90, null, null);
            }	
        } // End synchronized
        // These flags are cleared after every load, so only the first load after logging is set
        // shows progress.
        this.loaded = false;
        this.logging = false;
    } // End loadDrafts


    /******************************************************************************
     * Returns the sent records
     *****************************************************************************/
    public final String[] getSentRecords()
    {
    	return this.sentRecords;
    } // End getSentRecords

    
    /*************************************************************
     * Append sent records, keeping at most the last 20
     *
     *************************************************************/
    public final void setSentRecords(String[] append)
    {
        if (append == null) return; // nothing to add
        
        // An append of 20 or more keeps only its first 20 entries and drops all older records.
        if (append.length >= 20)
        {
            // We are larger than the record size, truncate
            this.sentRecords = new String[20];
            System.arraycopy(append, 0, this.sentRecords, 0, 20);
        }
        else
        {
        	// For example, with 15 old records and 8 new ones, start is 3. Old entries 3 to 14
        	// fill slots 0 to 11 and the new ones fill slots 12 to 19, so exactly 20 remain.
        	if (this.sentRecords.length + append.length >= 20)
            {
                // Update FIFO
        		String[] old = this.sentRecords;
        		this.sentRecords = new String[20];
        		
        		// take the last first and append the append array
        		int start = old.length + append.length - 20;
        		System.arraycopy(old, start, this.sentRecords, 0, old.length - start);
        		System.arraycopy(append, 0, this.sentRecords, old.length - start, append.length);
            }
            else
            {
        		String[] old = this.sentRecords;
        		this.sentRecords = new String[this.sentRecords.length + append.length];
        		System.arraycopy(old, 0, this.sentRecords, 0, old.length);

                System.arraycopy(append, 0, this.sentRecords, old.length, append.length);
            }
        } // End else

        // Now update the send RecordStore
        enqueueCommand(4, new String[] {""});
    } // End update

    public final boolean isLoaded()
    {
        return loaded;
    } // End isLoaded
    
    // Messages retrieved from this message store to build the history draft list
    public final Mailbox getDraftMailbox()
    {
    	return this.draftMailbox;
    } // End getDraftMailbox


    /******************************************************************************
     * Returns the next draft uid and increments the counter
     *****************************************************************************/
    public final String nextUid()
    {
    	String next = Integer.toString(this.lastDraftUid);
    	this.lastDraftUid++;
        return next;
    } // End nextUid


    /**
     * Command 0, or 12 and 18 without progress, replaces all drafts for the account.
     */
    private synchronized void storeDrafts(String[] allDrafts, boolean showProgress)
    {
        if (this.draftMailbox != null)
        {
            String keyString = buildStoreKey(this.draftMailbox.label, accountId);
            if (this.listener != null && showProgress) 
            {
                this.listener.showStatus(null, 25, null, null);
            }

            // Write the entire body of all drafts into the record store
            this.draftStore.setOpen(true);
            // The false argument overwrites the stored drafts, whereas appendDrafts passes true to
            // add to them.
            this.draftMailbox.persist(this.draftStore, allDrafts, false, keyString, draftMailbox.getCurrent());
            
            Vector allDraftVector = AccountConfig.toVector(allDrafts);
            if (this.listener != null && showProgress) 
            {
                this.listener.showStatus(null, 45, null, null);
            }

            // Write the header data
            this.draftMailbox.storeBodies(this.draftStore, allDraftVector, false, false, keyString, draftMailbox.getCurrent());
            
            if (this.listener != null && showProgress) 
            {
                this.listener.showStatus(null, 75, null, null);
            }

        	// The old value is removed before it is written, so exactly one value remains, which
        	// is what loadDrafts requires when it reads it back.
        	this.draftStore.delete("LD_L@($93482" + keyString);
            this.draftStore.writeStrings("LD_L@($93482" + keyString, new String[] {Integer.toString(this.lastDraftUid)});
            this.draftStore.setOpen(false);
        }
    } // End storeDrafts

    private synchronized void appendDrafts(String[] allDrafts, boolean showProgress)
    {
        if (this.draftMailbox != null)
        {
            String accountKey = buildStoreKey(this.draftMailbox.label, accountId);
            if (this.listener != null && showProgress) 
            {
                this.listener.showStatus(null, 25, null, null);
            }

            // Write the entire body of all drafts into the record store
            this.draftStore.setOpen(true);
            // This adds the drafts to those already stored instead of replacing them.
            this.draftMailbox.persist(this.draftStore, allDrafts, true, accountKey, draftMailbox.getCurrent());
            Vector allDraftVector = AccountConfig.toVector(allDrafts);
            
            if (this.listener != null && showProgress) 
            {
                this.listener.showStatus(null, 65, null, null);
            }

            // Write the header data
            this.draftMailbox.storeBodies(this.draftStore, allDraftVector, true, false, accountKey, draftMailbox.getCurrent());
            if (this.listener != null && showProgress) 
            {
                this.listener.showStatus(null, 80, null, null);
            }
            // The drafts are reloaded from the store so that draftMailbox and draftCache reflect
            // what was just appended.
            loadDrafts(accountId);
            this.draftStore.setOpen(false);
        }
    } // End appendDrafts

    // In memory list of the draft messages
	public final MessageList getCache()
	{
	    return this.draftCache;
	}
	
    // Set the in memory list of the draft messages
	public final void setCache(MessageList cache)
    {
		this.draftCache = cache;
	}

	public final MessageList getWorkingCache()
	{
	    return this.workingCache;
	}
	
	public final boolean containsEntry(Mailbox destination, String messageUid)
    {
        if (MailTextUtils.isNullOrEmpty(messageUid) || (folderStore == null) || destination == null)
        {
            return false;
        }
	   String imapId = buildStoreKey(destination.label, accountId);
       // The lookup only checks folderStore, the cached folder data, not the draft store.
       String key = Mailbox.bodyKey(messageUid, imapId);
       return (folderStore.exists(key)); 
    }

	public final void submit(Job job)
	{
    	// Jobs submitted here are neither deferred nor low priority. sendRequest leaves these
    	// fields as they are.
    	job.deferred = false;
		job.priority = 1;
    	this.transport.enqueue(job, true);

	} // End send
	
	public final short getKind()
	{
	    return this.kind;
	}
	

    // Kill this draft manager
    public final void shutdown(boolean stopTransport)
    {
        // The flag is set before the notify so that the waiting worker sees it once it wakes.
        this.stopRequested = true;
        
        synchronized (this.queueLock)
        {
            this.queueLock.notify();
        }
        
        try
        {
            if (this.worker.isAlive())
            {
                // The method blocks until the worker has finished its current command and released
                // the stores.
                this.worker.join();
            }
        }
        catch (InterruptedException e){}

        if (stopTransport)
        {
        	this.transport.stopIfIdle();
        }
        this.state = 1;
        this.workingCache = null;
    } // End shutdown
    

    // Send a response to handler event Handler (CommandHandler: the transport's reply to a job)
	public final void onResponse(int code, String text, Response response, Object context, Job job)
	{
		dispatch(code, response, context, job);
	} // End onResponse
	
	public abstract void selectUser(String userName);

	public void setPassword(String password, String passcode)
	{
        if (password != null)
        {
        	this.password = password;
        }
	} // End setOwner
	
	
	public final String nextSequence()
	{
		// The sequence runs from 1 to 999 and then starts again at 1, so values repeat after 999
		// calls.
		if (this.sequence >= 999)
		{
			// loop the sequence number
			this.sequence = 1;
		}
		else
		{
			this.sequence++;
		}
		return Integer.toString(this.sequence);
	}
	
	// Save the account record of this folder
    protected final void refreshFolderInfo()
    {
        int index = AccountConfig.findAccountIndex(this.folderName);
        AccountConfig.saveAccountRecord(index);
    }
    	
    /*****************************************************
     *          T H R E A D            C A L L B A C K  
     ****************************************************/
	public void run()
	{
		try
		{
	        while (!this.stopRequested)
	        {
	            try
	            {
	                if (this.stopRequested)
	                {
	                    break;
	                }
	                
	                int commandId;
	                String[] tokens;
	                
	                // Now wait for the message command to process or exit immediately
	                synchronized (this.queueLock)
	                {
	                	// The wait is inside the emptiness check, and continue goes back to the
	                	// loop test. A wakeup from shutdown therefore exits, and any other wakeup
	                	// checks the queue again.
	                	if (this.pendingCommands.isEmpty())
	                	{
		                    try
		                    {
		                        // A shutdown that came after the loop test has set the flag before taking
		                        // this lock for its notify, so it is seen here and no notify is waited for.
		                        if (!this.stopRequested)
		                        {
		                            this.queueLock.wait();
		                        }
		                    }
		                    catch (InterruptedException e){}
		                    continue;
	                	}
	                    String command = (String) this.pendingCommands.firstElement();
	                    // The command is taken off the queue under the lock, but it runs outside
	                    // the lock, so enqueueCommand never waits on a long store operation.
	                    this.pendingCommands.removeElementAt(0);
	                    commandId = -1;
	                    tokens = null;
	                    
	                    // Reject empty or command with less than the expected arguments
	                    if (!MailTextUtils.isNullOrEmpty(command))
	                    {
	                    	tokens = MailTextUtils.splitString(command, '\n', false);
	                    	// An empty command, or one whose first token does not parse, leaves
	                    	// commandId at -1 and is skipped.
	                    	if (tokens != null && tokens.length >= this.minArgs)
	                    	{
	                    		commandId = AccountConfig.parseIntOrDefault(tokens[0],-1);
	                    	}
	                    } // End not null or empty
	                }

                    if (commandId >= 0)
                    {
	                    switch(commandId)
	                    {
	                        case 0:
	                        case 12:
	                        case 18:
	                           	String[] messages = new String[tokens.length-1];
	            			    System.arraycopy(tokens, 1, messages, 0, messages.length);
	                        	// Commands 12 and 18 store without progress updates.
	                        	boolean refreshCache = (commandId != 12) && (commandId != 18);
	                        	storeDrafts(messages, refreshCache);
	                            break;
	
	                        case 1:
	                        case 17:
	                           	String[] allDrafts = new String[tokens.length-1];
	            			    System.arraycopy(tokens, 1, allDrafts, 0, allDrafts.length);
	            			    appendDrafts(allDrafts, (commandId != 17));
	                            break;

	                        case 2:
			                    // Reopen the record store that contains the draft messages
			                    this.draftStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", 
			                                                       -1, 
			                                                       -1, 
			                                                       false, 
			                                                       "!@$234*@_DRAFTS_FOLDER");
			                    this.draftStore.setOpen(true);
			                    loadDrafts(accountId);
			                    this.draftStore.setOpen(false);
			                    break;

	                        case 3:
			                    // The sent store is created lazily. Commands 3 and 4 share this
			                    // same construction.
			                    if (this.sentStore == null)
			                    {
			                        this.sentStore = new KeyValueStore("LD@((%##!#!#_Sent", 
			                                                          -1, 
			                                                          -1, 
			                                                          false, 
			                                                          "!@$234*@_GLOBAL_SENT_LIST");
			                    }
			                    this.sentStore.setOpen(true);
			                    this.sentRecords = this.sentStore.readStrings("LD@((%##!#!#_SentRecord");
			                    this.sentStore.setOpen(false);
			                    				
			                    if (this.folderStore == null)
			                    {
			                    	this.folderStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", 
	                                                                    -1, 
	                                                                    -1, false, "!@$234*@_DRAFTS_FOLDER");
			                    }
				    			
				    			// also retrieve the folder list
							   	this.folderStore.setOpen(true);
			                    // The folder list key is scoped by account and kind. Command 8
			                    // writes to the same key.
			                    this.folderList = AccountConfig.toVector(this.folderStore.readStrings("LD@^^#%#_Folder_List(@#$\n" + this.accountId + "\n" + this.kind));
			                    this.folderStore.setOpen(false);
								break;
	
	                        case 4:
			                    if (this.sentStore == null)
			                    {
			                        this.sentStore = new KeyValueStore("LD@((%##!#!#_Sent",
	                                                                  -1,
	                                                                  -1, 
	                                                                  false,
	                                                                  "!@$234*@_GLOBAL_SENT_LIST");
			                    }
			                    this.sentStore.setOpen(true);
			                    this.sentStore.delete("LD@((%##!#!#_SentRecord");
			                    this.sentStore.writeStrings("LD@((%##!#!#_SentRecord", this.sentRecords);
			                    this.sentStore.setOpen(false);
			                    break;  
	
	                        case 5:
	                        case 6:
	                        case 7:
	                        case 19:
			            		String[] arguments = null;
			    			    // If no argument follows the id, syncDrafts gets an empty key and
			    			    // deletes all of the account's drafts.
			    			    if (tokens.length > 1)
			    			    {
			    			        arguments = new String[tokens.length-1];
			    				    System.arraycopy(tokens, 1, arguments, 0, arguments.length);
			    			    }
			    			    
			    			    if (arguments == null)
			    			    {
			    			        syncDrafts("");
			    			    }
			    			    else
			    			    {
			    			        syncDrafts(arguments[0]);
			    			    }
			                    break;	
	
	                        case 8:
			                    // Each queueMailbox call holds its mailbox in pendingMailbox, in
			                    // the order of the commands, so each command takes its own
			                    // call's mailbox.
			                    Mailbox mailbox = (Mailbox) this.pendingMailbox.firstElement();
			                    this.pendingMailbox.removeElementAt(0);
				                String[] headers = new String[tokens.length-1];
			       			    System.arraycopy(tokens, 1, headers, 0, headers.length);
				                Vector headerVector = AccountConfig.toVector(headers);

			                    if (mailbox != null && headerVector != null)
			                    {
			                        // Refreshing the mailbox imapPath store
			            			synchronized (this.storeLock)
			            			{
			    	                    if (this.folderStore == null)
			    	                    {
			    	                        this.folderStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", 
	                                                                            -1, 
	                                                                            -1, 
	                                                                            false, 
	                                                                            "!@$234*@_DRAFTS_FOLDER");
			    	                    } // End if need to allocate folder store
			    	                    
			    			            folderStore.setOpen(true);
			    			            // This expects folderList to have been loaded by command
			    			            // 3, which the constructor queues first.
			    			            int pos = this.folderList.indexOf(mailbox.label);
			    			            
			    			            // A label is added only once, so the persisted folder list
			    			            // stays free of duplicates.
			    			            if (pos < 0)
			    			            {
			    			                this.folderList.addElement(mailbox.label);
			    			                // Save the updated folder list
			    			                synchronized (this.storeLock)
			    			                {
			    			                    String listKey = "LD@^^#%#_Folder_List(@#$\n" + this.accountId + "\n" + this.kind;
			    			                    if (this.folderStore != null && this.folderList != null)
			    			                    {
			    			                        String[] folders = AccountConfig.toStringArray(this.folderList);
			    			                        this.folderStore.delete(listKey);
			    			                        this.folderStore.writeStrings(listKey, folders);
			    			                    }
			    			                }
			    			            }
			    			            
			    			            // Now initialize the mailbox with the new set of headerVector
			    			            mailbox.storeBodies(this.folderStore, headerVector, false, true, buildStoreKey(mailbox.label, accountId), mailbox.getCurrent());
			    			            this.folderStore.setOpen(false);
			            			} // End synchronized
			                    } // End if something recently synchronized
			                    break;

	                        default:
	                            break;
	                    }

		                // Fire an event to force an inbox MailBox update
		                try
		                {
		                    // Commands 14 and 15 are not handled in the switch above, but they
		                    // still reach this notification.
		                    if ((commandId == 0 || commandId == 12 || commandId == 18 || commandId == 1 || commandId == 17
		                            || commandId == 15 || commandId == 14 || commandId == 2 || commandId == 5
		                            || commandId == 6 || commandId == 19) && !this.stopRequested)
		                    { // Wake Inbox syncer
		                        // The syncer and the command id are passed so that the account
		                        // screen can refresh the affected mailbox.
		                        this.mailClient.onEvent(new Object[] {this, new Integer(commandId)});
		                    }
		                }
		                catch (Exception e) {} // Do not let gets of in hand UI issue interrupt the thread
                    }

	            } // End try doing a batch
	            catch (Exception e){}
	        } // End for all messages
			
			// Release the cache and the stores
    		this.draftCache = null;
    		this.draftMailbox = null;
    		this.folderStore = null;
    		this.draftStore = null;
    		this.sentStore = null;
            Mailbox.clearRegistry();
		}
		catch (Exception e) {}
	} // End run


	// Add a command and associated parameter to the queue of command to handle
	public final void enqueueCommand(int commandId, String[] parameters)
    {
		// Every command is stored as one newline-joined string, with the id first. This means a
		// parameter containing a newline would be split into extra arguments.
		String[] tokens = new String[parameters.length + 1];
        tokens[0] = Integer.toString(commandId);
        System.arraycopy(parameters, 0, tokens, 1, parameters.length);
        String command = MailTextUtils.joinStrings(tokens, '\n', true);

    	synchronized (this.queueLock)
    	{
            // Add the command to the end of the command queue
    		this.pendingCommands.addElement(command);
	      	this.queueLock.notify();
    	}
	} // End enqueueCommand

	public final String getFolderName()
    {
        return this.folderName;
    }

	// The state of the exchange with the server: 1 idle, 2 signing in, 3 synced
	public final int getStatus()
	{
		return this.state;
	}

	// The name shown for the account's sender address
	public final void setAlias(String alias)
	{
		this.displayName = alias;
	}

	// New mail is pending while the account's push counter (account field 11) is above zero
	public final boolean hasNewMail()
	{
		int index = AccountConfig.findAccountIndex(this.folderName);
		return index != -1 && AccountConfig.parseIntOrDefault(AccountConfig.getAccountField(index, 11), 0) > 0;
	}
    
	public final boolean isSynced()
    {
        if (this.state == 3)
        {
        	return true;
        }
        return false;
    } // End isSynced

    
    public final boolean isEnabled()
    {
        // Provider field 15 equal to "1" means the provider is enabled. Any other value, including
        // null, means it is not.
        String enabled = AccountConfig.getProviderField(this.kind, (short) 15);
        if ("1".equals(enabled))
        {
            return true;
        }
        return false;
    }
    
    // Send a request to the transport manager
	protected final void sendRequest(Job job)
    {
        this.transport.enqueue(job, true);
    } // End sendRequest	
} // End DraftSyncer
