package emailapp.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import emailapp.fetch.Template;
import emailapp.model.Response;
import emailapp.store.KeyValueStore;
import emailapp.sync.DraftSyncer;
import emailapp.sync.SyncCommand;
import emailapp.syncml.SyncMessage;
import emailapp.syncml2.Compressor;
import emailapp.util.MailTextUtils;

public final class TransportManager {
	
	public Job currentTransaction;
	public static Compressor compressor;
    
    private WorkerThread idleWorker;
    private WorkerThread transactionWorker;
    
    private short            state;
    private static boolean          stopped = true; // general flag to let internal resources know we've stopped
    
    private Vector pendingTransactions = null;
    private Vector responseQueue = null;
    private Session session;
    
    //
    // connection variables
    //
    private short connectionMode;
    private String connectionUrl;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Connection connection;
    
    private static Hashtable resolvedUrls = new Hashtable();
    private static Hashtable resolvedHeaders = new Hashtable();
    private Object lock = new Object();
    private static TransportManager instance = null;
    
    private static String cookieStoreKey = "COOKF";
    private boolean cookiesDirty;
    
    /*
     * Cookie Management: 
     */
    private String[] activeCookies = null; // cookies for a particular session
    private String activeCookieName = null;
    private short activeCookieIndex = -1;
    private int activeCookieSlot; // index of the active cookie value for the current URL, -1 if none
    private static String[] cookieKeys; // names of the registered cookies, also used as RMS keys
	private String[][] cookieAttributes = null; /* attributes of the cookies installed on this device,
	   										   at most 2 cookies are kept */
    private short headerOffset = 3; // number of header info fields per cookie that are stored in the RMS
    private String[] cookieDomains;
    private String[] cookieTokenNames;
    private boolean[] cookieEnabled;

    /**
     * returns an instance to the TransportManager singleton
     * @param sess_ current session this transport manager is assigned to
     */
    public synchronized static TransportManager getInstance(Session sess_)
    {        	
    	if (instance != null)
    		instance.session = sess_;
    	else
            instance = new TransportManager(sess_);
        return instance;
    }
    
    /**
     * TransportManager constructor
     * @param sess_
     */
    private TransportManager(Session sess_) {
    	session = sess_;
    	pendingTransactions = new Vector(1, 1);
    	responseQueue = new Vector(2, 2);
    	// Cookies are loaded from the record store once, when the singleton is built.
    	initCookies();
    }
    
    private void initCookies() {
    	cookieAttributes = new String[2][];
    	cookieDomains = new String[2];
    	cookieTokenNames = new String[2];
    	cookieEnabled = new boolean[2];
        cookieKeys = new String[0];
       
    	// load cookies from RMS
        KeyValueStore cookieStore = new KeyValueStore("HTTPCOOKIES", 2048, 
           		 2048, false, "STORE_PASSWORD");
        
        // load the keys from RMS, may return null if not exists:
        cookieKeys = cookieStore.readStrings(cookieStoreKey);
        int count;
        if (cookieKeys == null) {
        	cookieKeys = new String[0];
        	count = 0;
        }
        else {
            // At most two cookies are loaded, matching the two slots allocated above.
            count = Math.min(cookieKeys.length, 2);
        }
        
        // now load attributes
        String[] buffer;
        for (int i = 0; i < count; ++i) {
        	buffer = cookieStore.readStrings(cookieKeys[i]);
        	
        	// first three values are cookie domain, token and enabled flag
        	cookieAttributes[i] = new String[buffer.length - headerOffset];
        	cookieDomains[i] = buffer[0];
        	cookieTokenNames[i] = buffer[1];
        	cookieEnabled[i] = buffer[2].equals("T");
        	System.arraycopy(buffer, headerOffset, cookieAttributes[i], 0, cookieAttributes[i].length);
        }
        
        cookieStore.close();
    }
    
    private void saveCookies() {
    	// The store is written only when something has marked the cookies dirty. The flag is
    	// cleared first, so one change leads to exactly one save.
    	if (cookiesDirty) {
    		cookiesDirty = false;
	    	KeyValueStore cookieStore = new KeyValueStore("HTTPCOOKIES", 2048, 
	          		 2048, true, "STORE_PASSWORD");
	    	cookieStore.writeStrings(cookieStoreKey, cookieKeys);
	    	
	    	// store attributes
	    	String[] buffer;
	    	for (int i = 0; i < cookieKeys.length; ++i) {
	    		buffer = new String[] {cookieDomains[i], cookieTokenNames[i], cookieEnabled[i] ? "T" : "F"};
	    		cookieStore.writeStrings(cookieKeys[i], buffer);
	    		cookieStore.putStrings(cookieKeys[i], cookieAttributes[i]);
	    	}
	        
	    	cookieStore.close();
    	}
    }
    
    private void refreshCookieState() {
    	// Precondition: activeCookieIndex must point at a registered cookie. With the default of
    	// -1 this index throws.
    	if (cookieEnabled[activeCookieIndex]) {
    		cookiesDirty = true;
    	}
    	else {
    		cookiesDirty = false;
    	}
    }

    /**
     * starts the worker threads, if not already running
     */
    public final boolean start() {
    	
    	// State 1 means the workers are running, so a second start does nothing.
    	if (state == 1) {
    		return true;
    	}
    	
    	stopped = false;
    	
    	if (idleWorker == null) {
    		// Worker type 1 runs the idle loop (held here) and type 2 runs runTransactionLoop (held
    		// in transactionWorker), the worker that enqueue wakes and the hang check watches.
    		idleWorker = startWorker(1);
    	}
    	if (transactionWorker == null) {
    		transactionWorker = startWorker(2);
    	}
    	
    	state = 1;
    	return true;
    }
    
    public final void stopIfIdle() {
    	stop(false);
    }
    
    public final void stop(boolean force) {
    	
    	DraftSyncer client;
    	boolean canStop = true;
    	
    	// NOTE: soft stop means "stop if not syncing". 
    	//       Hard stop immediately clears internal data and stops the workers
    	// A soft stop is skipped while any client reports isSynced().
    	if (!force) {
	    	// A soft stop is refused if any client in the session reports isSynced.
	    	for (int i = 0; i != session.slots.length; ++i) {
	    		if (session.slots[i] != null) {
	    			client = session.slots[i];
	    			if (client.isSynced()) {
	    				canStop = false;
	    				break;
	    			}
	    		}
	    	}
	    	if (canStop == false) {
	    		return;
	    	}
    	}
    	
    	// Queued work is dropped before the workers are stopped, so nothing is picked up while
    	// they wind down.
    	responseQueue.removeAllElements();
    	pendingTransactions.removeAllElements();
    	
    	stopped = true;
    	if (idleWorker != null) {
    		idleWorker.stop();
    		idleWorker = null;
    	}
    	if (transactionWorker != null) {
    		transactionWorker.stop();
    		transactionWorker = null;
    	}
    	
		// Cookies are saved before the connection is closed. A failure while closing is ignored so
		// that state still returns to 0.
		saveCookies();
    	try {
			closeConnection(); // in case it has not been disposed yet
		} catch (Exception ignore) {
        	
		}
    	state = 0;
   	}
    
    private WorkerThread startWorker(int workerType) {
    	WorkerThread worker = new WorkerThread(this, workerType);
        Thread thread = new Thread(worker);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        try {
        	// This short pause gives the new thread a chance to start running before the worker is
        	// used.
        	Thread.sleep(100); // allow a small moment to start
        }
        catch (InterruptedException nospinlock) {
        	
        }
        return worker;
    }
    
    private void failTransaction(Job transaction) {
		// The current transaction is cleared and removed from the queue before the listener is
		// told, so the listener sees a transaction that is no longer pending. Errors thrown by the
		// listener are ignored.
		currentTransaction = null;
		removePending(transaction);
		if (transaction.listener != null) {
			try {
				notifyListener(2001, "", null, transaction);
			}
			catch(Exception ignored) {
				// unable to notify listener of error
			}
		}
    }
    
    private void removePending(Job transaction) {
    	synchronized(lock) {
			pendingTransactions.removeElement(transaction);
    	}
    }
    
    public final void enqueue(Job transaction, boolean isHighPri) {
    	if (transaction != null) {
	    	start();
	    	// start() always sets stopped to false, so this return only covers a concurrent stop.
	    	if (stopped) {
	    		// should not get here
	    		return;
	    	}
	        synchronized(lock) {
	            // insert higher priority transactions in front of the transaction queue
	        	if (transaction.priority > 0) {
	        		pendingTransactions.insertElementAt(transaction, 0);
	        	}
	        	else {
	        		pendingTransactions.addElement(transaction);
	        	}
	        }
	        // allow worker to process data, if not already
	        if (transactionWorker == null) {
	        	transactionWorker = startWorker(2);
	        }
	        else {
	        	transactionWorker.wake();
	        }
	    	
	        if (transaction.callback != null) {
	        	// Progress 15 is reported as soon as the job is queued.
	        	transaction.callback.showStatus(transaction.owner, 15, null, transaction.context);
	        }
    	}
    }
    
    private synchronized void openConnection(String url) throws IOException {
    	try {
	    	// a socket still open from an earlier request is closed before its fields are replaced
	    	closeConnection();
	    	SocketConnection socketConnection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
	    	connection = socketConnection;
	        outputStream = ((OutputConnection)socketConnection).openOutputStream();
	        inputStream = ((InputConnection)socketConnection).openInputStream();
    	}
        catch (Exception e)
        {
    		// On failure, whatever was opened is closed and the fields are reset before the
    		// exception is passed up.
    		closeConnection();
    		throw e;
        }
    }
    private synchronized void closeConnection() throws IOException
    {
        try
        {
	        if (outputStream != null)
	        	outputStream.close();
	        if (inputStream != null)
	        	inputStream.close();
	        if (connection != null)
	        	connection.close();
        }
        finally {
       		// The fields are cleared in finally, so a failed close still leaves no stale streams
       		// behind.
       		connection = null;
        	inputStream = null;
        	outputStream = null;
        }
   }
    
    private synchronized void closeIfIdle() {
       	try {
	    	// The connection closes only when no transaction is pending at all.
	    	if ((pendingTransactions != null) && (pendingTransactions.size() == 0)) {
	    		closeConnection();
	    	}
       	}
       	catch(IOException ignore) {
       		// could not close connection
       	}
    }
    
    private synchronized void notifyListener(int errorCode, String errorMessage, Response retVal, Job transaction) {
    	if (transaction != null) {
	        // A listener is called at most once per transaction. A transaction that is already
	        // finished is only removed from the queue, and every call marks it finished.
	        if (transaction.finished) {
	            removePending(transaction);
	        }
	        else {
	            if (transaction.listener != null) {
	                transaction.listener.onResponse(errorCode, errorMessage, retVal, transaction.context, transaction);
	            }
	        }
	        transaction.finished = true;
    	}
    }
    
    private byte[] sendRequest(byte[] data, Job transaction, boolean isPost, Object[] headerFields) throws IOException {
        byte[] retVal = null;
        int numAttempts = 1;
        boolean isRedirect = false;
        String url = transaction.url;
        
        // Get the activeCookies if some are registered
        activeCookies = null;
        activeCookieName = null;
        activeCookieIndex = -1;
        if (transaction.cookieName != null && cookieKeys != null) {
        	for (int i = 0; i < cookieKeys.length; ++i) {
        		if (cookieKeys[i].equals(transaction.cookieName)) {
        			activeCookies = cookieAttributes[i];
        			activeCookieName = transaction.cookieName;
        			activeCookieIndex = (short) i;
        			break;
        		}
        	}
        }
        if (activeCookies == null) {
        	activeCookieSlot = -1;
        }
        	
        // Without a valid cookie the fallback protocol is used
    	if (isPost && !hasValidCookie(url)) {
    		isRedirect = true;
    	}

        // Normally this loop runs once. It only repeats when the 303 branch below adds an attempt.
        // That branch requires isRedirect to be false and then sets it to true, so at most two
        // passes are made.
        while (numAttempts > 0) {
            numAttempts--;
           
            if (isRedirect) {
            	transaction.protocol = transaction.cookieAware ? transaction.fallbackProtocol: transaction.protocol;
            }
            
            String[] urlParts = new String[3];
            String connectUrl = resolveUrl(url, transaction.protocol, urlParts);
                
            // now decide whether or not we have to close any open connections
            // due to variations in connection URLs or selected connectionMode
            boolean modeChange = connectionUrl != null && !connectionUrl.equals(connectUrl);
            if (modeChange) {
                closeConnection(); // definitely close when url has changed
            } else if (transaction.protocol != connectionMode) {
                // only close due to mode, when there are no pending transactions
                closeIfIdle();
            }
            // The mode and URL are recorded after the close decision, so the next call compares
            // against the connection that is actually open.
            connectionMode = transaction.protocol;
            connectionUrl = connectUrl;

            // now try to match the current url with active cookies
            activeCookieSlot = -1;
           	// Walks the URL/value pairs in steps of two. The slot points at the value, i + 1, so
           	// later header code reads activeCookies[activeCookieSlot] directly.
           	for (int i = 0; activeCookies != null && i < activeCookies.length; i += 2) {
           		if (url.equals(activeCookies[i])) {
           			activeCookieSlot = i + 1;
           			break;
           		}
           	}

           	// open new streams when needed
            switch (connectionMode) {
                case 0:
                case 4: {
                    // do nothing, connect below
                    break;
                }
               
                case 1:
                case 2: {
                    openConnection(connectUrl);
                    connectUrl = null;
                    break;
                }
                
                default: {
                    throw new IllegalArgumentException("Unsupported connection mode");
                }
            }

            // HTTP connections use the resolved URL
            if (transaction.protocol != 1 && transaction.protocol != 2 && !MailTextUtils.isNullOrEmpty(connectUrl)) {
                url = connectUrl;
            }

            byte[] fullData;
           	transaction.setHeader("Content-Type", transaction.contentType);
            fullData = data;

           	// Mode-3 bodies are decoded back to text and compressed. The "x-ozmail-compress"
           	// headers added later tell the server to expect this encoding.
           	if ((data != null) && transaction.mode == 3) {
           		// convert the data back to String to perform compression
               	String postData = MailTextUtils.decodeBytes(data);
           		fullData = compressor.compress(postData, 0);
           	}

           	// A null body means GET; any body, even an empty one, is sent as POST.
           	String httpMethod = fullData == null ? "GET": "POST";
           	
            transaction.phase = 2;
            try {
                switch (transaction.protocol) {
                    case 0:
                    case 4:
                        retVal = sendHttp(fullData, httpMethod, url, transaction, headerFields);
                        break;

                    case 1:
                        byte[] headerData = buildHeaders(fullData == null ? 0 : fullData.length, httpMethod, url, urlParts, transaction);
                        if (fullData != null) {
                            byte[] buffer = new byte[headerData.length + fullData.length];
                            System.arraycopy(headerData, 0, buffer, 0, headerData.length);
                            System.arraycopy(fullData, 0, buffer, headerData.length, fullData.length);
                            fullData = buffer;
                        }
                        else {
                        	fullData = headerData;
                        }
                        
                        retVal = sendSocket(fullData, transaction, headerFields);
                        break;

                    case 99:
                        break;

                    default:
                        throw new RuntimeException("Unsupported connection mode");
                }
            }
            catch (Throwable e) {
                // Any failure while sending closes an idle connection before the error is passed
                // up, so a half-used socket is not reused.
                closeIfIdle();
                throw e;
            }
    		
            int httpReturnCode = -1;
            // headerFields[0] is filled by the send routines. If the send never set it, the return
            // code stays at -1, and -1 never triggers the redirect branch.
            if (headerFields[0] != null) {
                httpReturnCode = ((Integer) headerFields[0]).intValue();
            }

            closeIfIdle();

            // A 303 answer to a compressed or mode-4 POST with an active "ozdata" cookie is
            // followed once. The second pass sends no data, which turns it into a GET that should
            // return a fresh cookie header.
            if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")) {
	            if (isPost && (transaction.mode == 3 || transaction.mode == 4)) {
	            	if (httpReturnCode == 303 && !isRedirect) {
	            		// We make sure we don't cycle redirects after this check
	            		String nextUrl = (String) headerFields[1];
	            		if (!isRedirect && !MailTextUtils.isNullOrEmpty(nextUrl)) {
			            	String[] newUrlParts = new String[3];
			            	MailTextUtils.parseUrl(nextUrl, newUrlParts);
			            	// reset url and flag
			            	isRedirect = true;
			            	numAttempts++;
			            	data = null; // resend without data to get a new cookie
			            	// The new URL keeps the protocol and host of the original request and
			            	// takes only the path from the Location header.
			            	url = new StringBuffer().append(urlParts[0]).append(urlParts[1]).append(newUrlParts[2]).toString();
	            		}
	            	}	            
	            }
            }
        }
        return retVal;
    }
    
    private byte[] buildHeaders(int dataLen, String method, String url, String[] urlParts, Job transaction) {
        String urlHeader = "";
        // Socket mode (1) and mode 6 put only the path on the request line. Other modes use the
        // full URL there.
        if ((transaction.protocol != 1)
                && (transaction.protocol != 6)) {
        	urlHeader = url;
        } else
           	urlHeader = urlParts[2];
        // Each header line ends with CRLF, and a single empty CRLF line at the end closes the
        // header block.
        StringBuffer requestHeader = new StringBuffer()
        	.append(method)
            .append(" ")
            .append(urlHeader)
            .append(" HTTP/1.1\r\n")
            .append("Host: ")
            .append(urlParts[1])
            .append("\r\n")
            .append("User-Agent:")
            .append("\"Profile/MIDP-2.0 Configuration/CLDC-1.0\"")
            .append("\r\n")
            .append("Accept: ")
            .append(transaction.accept)
            .append("\r\n");

        // (post needs to have content length)
        if ("POST".equals(method)) {
            StringBuffer acceptEncoding = new StringBuffer();
            if (transaction.mode == 3) {
                acceptEncoding.append("Content-Encoding: x-ozmail-compress\r\n")
                    .append("Accept-Encoding: x-ozmail-compress;v=")
                    .append("1.3")
                    .append("\r\n");
            }
            requestHeader.append("Content-Language: en-US\r\n")
                .append(acceptEncoding)
                .append("Content-Length: ")
                .append(dataLen)
                .append("\r\n");
        } else if ("GET".equals(method) && transaction.mode == 3) {
            requestHeader.append("Accept-Encoding: x-ozmail-compress;v=")
                .append("1.3")
                .append("\r\n");
        }
        
        // Include the cookie if it is still valid
        if (activeCookieSlot != -1) {
        	// The value has the form "[timestamp];[token]". Only the part after the first ';' is
        	// sent, and only when the ';' is not the first character.
        	String cookieValue = activeCookies[activeCookieSlot];
        	if (!MailTextUtils.isNullOrEmpty(cookieValue) && activeCookieName.equals("ozdata")) {
        		// cookie value is formatted as:
        		// [timestamp][;][cookie_val]
        		int delimitPos = cookieValue.indexOf(';');
        		
        		if (delimitPos > 0 && !MailTextUtils.isNullOrEmpty(activeCookieName)) {
        			// header name is the capitalized cookie name
    				StringBuffer cookieHdr = new StringBuffer(activeCookieName.substring(0, 1).toUpperCase()).append(activeCookieName.substring(1, activeCookieName.length()));
    				cookieHdr.append(": ");
                	requestHeader.append(cookieHdr)
                		.append(cookieValue.substring(delimitPos + 1)) // select the substring after ";"
                		.append("\r\n");
        		}
        	}
        }
        
        // Append extra headers, if specified:
        if (transaction.extraHeaders != null) {
            Enumeration keys = transaction.extraHeaders.keys();
            String key;
            String value;
            while (keys.hasMoreElements())
            {
            	key = (String) keys.nextElement();
        	    value = (String) transaction.extraHeaders.get(key);
                requestHeader.append(key).append(": ").append(value)
                	.append("\r\n");
            }
        }
        
        // Completes the request header.
        requestHeader.append("\r\n");
        // getBytes uses the platform default encoding, so non-ASCII header values depend on the
        // device charset.
        return requestHeader.toString().getBytes();
    }
    

	/**
     * Resolve the URL by mode; results are cached per mode and URL
     * @param rawUrl
     * @param mode
     * @param resolvedData receives protocol, host and path of the URL
     * @return the URL to connect to
     */
    private static final synchronized String resolveUrl(String rawUrl, short mode, String[] resolvedData) {
        String retVal = null;
        String[] dataParts;
        String header;
        // Look it up in the hashtable
        String tableKey = new StringBuffer()
        	.append(mode)
        	.append(":")
        	.append(rawUrl)
        	.toString();
        if (resolvedUrls.containsKey(tableKey)) 
        {
            retVal = (String) resolvedUrls.get(tableKey);
            dataParts = (String[]) resolvedHeaders.get(tableKey);
            // copy the cached parts into the caller's array
            System.arraycopy(dataParts, 0, resolvedData, 0, resolvedData.length);
            return retVal;
        }

        // Mode 0 uses the URL unchanged; its parts are still split into resolvedData, where the
        // 303 follow-up takes the protocol and host from.
        if (mode == 0) {
            MailTextUtils.parseUrl(rawUrl, resolvedData);
            retVal = rawUrl;
        }
        else {
            MailTextUtils.parseUrl(rawUrl, resolvedData);
            switch (mode) {
                case 1:
                {
                    // plain socket, default port 80
                    header = resolvedData[1];
                    if (header.indexOf(":") == -1) {
                        retVal = new StringBuffer()
                        	.append("socket://")
                        	.append(header)
                        	.append(":80")
                        	.toString();
                    }
                    else {
                        retVal =  new StringBuffer()
                        	.append("socket://")
                        	.append(header).toString();
                    }
                    break;
                }

                case 4:
                {
                    // force https on port 443
                    if (rawUrl.indexOf("https") == -1) {
                        String path = "";
                        if (!MailTextUtils.isNullOrEmpty(resolvedData[2]) && !resolvedData[2].equals("/")) {
                            path = resolvedData[2];
                        }
                        int portPos = resolvedData[1].indexOf(":");
                        header = resolvedData[1];
                        if (portPos > -1) {
                            header = header.substring(0, portPos);
                        }
                        retVal = new StringBuffer()
                        	.append("https://")
                        	.append(header)
                        	.append(":443")
                        	.append(path)
                        	.toString();
                        break;
                    }
                    retVal = rawUrl;
                    break;
                }

                default: {
                    throw new IllegalArgumentException("Unsupported connection mode");
                }
            }
        }

        // Need to copy the data. If we saved a reference to it only
        // and then later makes chages, then it will invalidate the
        // old cached version.
        dataParts = new String[resolvedData.length];
        System.arraycopy(resolvedData, 0, dataParts, 0, resolvedData.length);
        
        resolvedHeaders.put(tableKey, dataParts);
        resolvedUrls.put(tableKey, retVal);

        return retVal;
    }

    
    private byte[] sendHttp(byte[] fullData, String httpMethod, String url, Job transaction, Object[] headerFields) throws IOException {
        HttpConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        byte[] retVal = null;
        int contentLength;
        int httpAccess = Connector.READ;
        if ("POST".equals(httpMethod)) {
        	httpAccess = Connector.READ_WRITE;
        }
         
        try {
            connection = (HttpConnection)Connector.open(url, httpAccess, true);
            if (transaction.callback != null) {
            	transaction.callback.showStatus(transaction.owner, 25, null, transaction.context);
            }
           	connection.setRequestMethod(httpMethod);
    	    connection.setRequestProperty("User-Agent", "\"Profile/MIDP-2.0 Configuration/CLDC-1.0\"");
            connection.setRequestProperty("Accept", transaction.accept);
            if ("POST".equals(httpMethod)) {
            	if (transaction.mode == 3) {
	                connection.setRequestProperty("Content-Encoding", "x-ozmail-compress");
	                connection.setRequestProperty("Accept-Encoding", "x-ozmail-compress;v=1.3");
            	}
	            connection.setRequestProperty("Content-Language", "en-US");
	            connection.setRequestProperty("Content-Type", transaction.contentType);
	            
	            // add cookie if apply:
	            if (activeCookieSlot != -1) {
    				String cookieValue = activeCookies[activeCookieSlot];
    				if (!MailTextUtils.isNullOrEmpty(cookieValue) && activeCookieName.equals("ozdata")) {
    					int delimitPos = cookieValue.indexOf(';');
    					
    					if (delimitPos > 0 && !MailTextUtils.isNullOrEmpty(activeCookieName)) {
    						// append cookie value through setRequestProperty:
	        				StringBuffer cookieHdr = new StringBuffer(activeCookieName.substring(0, 1).toUpperCase()).append(activeCookieName.substring(1, activeCookieName.length()));
	        				connection.setRequestProperty(cookieHdr.toString(), cookieValue.substring(delimitPos + 1));
    					}
    				}
	            }
	        }
            else if ("GET".equals(httpMethod) && transaction.mode == 3) {
	        	connection.setRequestProperty("Accept-Encoding", "x-ozmail-compress;v=1.3");
            }
            // Append extra HTTP Headers
            if (transaction.extraHeaders != null) {
                Enumeration keys = transaction.extraHeaders.keys();
                String key;
                while (keys.hasMoreElements())
                {
                	key = (String)keys.nextElement();
                    connection.setRequestProperty(key, (String)transaction.extraHeaders.get(key));
                }
            }
            // a GET request has no body and is opened read-only
            if (fullData != null) {
                output = ((OutputConnection)connection).openOutputStream();
                output.write(fullData);
            }
            if (transaction.callback != null) {
            	transaction.callback.showStatus(transaction.owner, 40, null, transaction.context);
            }
            
            input = ((InputConnection)connection).openInputStream();
            
            int httpStatus;
            httpStatus = connection.getResponseCode();
	        contentLength = (int)connection.getLength();

	        // clear the cache before reading a large response
	        if (contentLength > 50000) {
	        	MailTextUtils.clearCache();
	        }
            headerFields[0] = new Integer(httpStatus);
            
            // Only a 200 status reads the body. Other codes return null and leave the status and
            // Location header for the caller.
            if (httpStatus == 200) {
            	retVal = readBody(input, contentLength);
            }
            
            headerFields[2] = new Boolean(true);
        	headerFields[1] = connection.getHeaderField("Location");
        	headerFields[3] = connection.getHeaderField("Content-Encoding");
        	if (MailTextUtils.isNullOrEmpty((String) headerFields[3])) {
        		headerFields[3] = connection.getHeaderField("Oz-Content-Encoding");
        	}
        	// extract cookie header, if apply:
        	if (activeCookieSlot != -1) {
        		if (activeCookieName.equals("ozdata")) {
               		// The cookie arrives in a header named "set-" plus the cookie name. It is
               		// stored with the current time in front so hasValidCookie can later work out
               		// its age.
               		String cookieHeader = connection.getHeaderField(new StringBuffer().append("set-").append(activeCookieName).toString());
               		if (cookieHeader != null) {
               			// form the string: [current_timestamp];[cookie header]
               			String cookieValue = new StringBuffer(String.valueOf(System.currentTimeMillis()))
               				.append(";")
               				.append(cookieHeader).toString();
               			// now replace into the activeCookies array
               			activeCookies[activeCookieSlot] = cookieValue;
               			// A new cookie value is persisted only if that cookie is enabled.
               			// refreshCookieState clears the dirty flag otherwise.
               			refreshCookieState();
               		}
               	}
        	}
        } 
        catch (Throwable e)
        {
        	StringBuffer errorLog = new StringBuffer();
        	errorLog.append(getClass()).append(" sendOverPlainHttp: Throwable Caught:").toString();
        	throw e;
        }
        finally
        {
        	try {
            	if (input != null) {
            		input.close();
            	}
        	} catch (IOException ignore) {}

        	try {
            	if (output != null) {
            		output.close();
            	}
        	} catch (IOException ignore) {}
        	
        	try {
            	if (connection != null) {
            		connection.close();
            	}
        	} catch (IOException ignore) {}
        }
        return retVal;
    }


    /**
     * a HTTP stream reader
     * @param inputFromServer
     * @param contentLength length of the body, -1 if unknown
     * @return the body bytes
     * @throws IOException
     */
    private static byte[] readBody(InputStream inputFromServer, int contentLength) throws IOException {
        // Always allocate a new buffer for the data. If we reused an
        // existing array and kept it, then the data from the last transaction
        // could be overwritten.
        byte[] data;
        // With an unknown length the body runs to the end of the stream, where the server closes
        // the connection.
        if (contentLength < 0)
        {
            // unknown length: read up to the end of the stream
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;

            while ((len = inputFromServer.read(buf)) != -1) {
                buffer.write(buf, 0, len);
            }
            data = buffer.toByteArray();
        }
        else {
            // read in chunks so the buffer grows only with the bytes actually received
            int chunkSize = Math.min(contentLength, 4096);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
            byte[] buf = new byte[chunkSize];
            int index = 0;
            int len;
            while (index < contentLength) {
                // Each read asks for no more than what remains, so bytes belonging to a following
                // response on a kept-alive socket are never consumed.
                len = inputFromServer.read(buf, 0, Math.min(buf.length, contentLength - index));
                if (len == -1) {
                    throw new IOException("Remote side has closed the connection");
                }
                buffer.write(buf, 0, len);
                index += len;
            }
            data = buffer.toByteArray();
        }
        return data;
    }
    
    /**
     * a TCP/IP socket stream reader
     * @param data
     * @param transaction
     * @param headerFields
     * @return the response body
     */
    private byte[] sendSocket(byte[] data, Job transaction, Object[] headerFields) throws IOException {
        byte[] retVal = null;
        
        OutputStream outputStream = this.outputStream;
        InputStream inputStream = this.inputStream;
       
        // The finished flag is checked before writing, after writing and during the header read. A
        // cancelled transaction closes the socket and returns an empty array, not null.
        if (transaction.finished) {
        	closeConnection();
        	return new byte[0];
        }
        outputStream.write(data);
        
        if (transaction.finished) {
        	closeConnection();
        	return new byte[0];
        }
        outputStream.flush();
        if (transaction.callback != null) {
        	transaction.callback.showStatus(transaction.owner, 40, null, transaction.context);
        }
        MailTextUtils.trimCache();
        int status;
        String raw;
        String lcase;
        int streamByte;
        int contentLength;
        
    	// read the response header byte by byte up to the empty line
        StringBuffer headerBuffer = new StringBuffer(256);
        // The header is read one byte at a time until a blank line, so no body bytes are consumed
        // here. The finished flag is checked before every byte so a cancelled transaction can stop
        // the read.
        do {
            if (transaction.finished) {
            	closeConnection();
            	return new byte[0];
            }
        	streamByte = inputStream.read();
        	if (streamByte == -1) {
        		throw new IOException("Remote side has closed the connection");
        	}
        	headerBuffer.append((char) streamByte);
        	raw = headerBuffer.toString();
        } while (!(raw.endsWith("\r\n\r\n") || 
        		raw.endsWith("\n\n")));
        
        lcase = raw.toLowerCase();
        String content;
        content = findHeader("content-length", lcase, raw);
        contentLength = -1;
        if (content != null) {
            // A negative Content-Length is treated as unknown (-1), which makes readBody read
            // up to the end of the stream.
            contentLength = Integer.parseInt(content);
            if (contentLength < 0) {
                contentLength = -1;
            }
        }
        
        headerFields[1] = findHeader("location", lcase, raw);
        headerFields[3] = findHeader("content-encoding", lcase, raw);
        if (MailTextUtils.isNullOrEmpty((String) headerFields[3])) {
        	headerFields[3] = findHeader("oz-content-encoding", lcase, raw);
        }
        // If the server gives no encoding header, the response is treated as compressed, so the
        // caller inflates it.
        if (MailTextUtils.isNullOrEmpty((String) headerFields[3])) {
        	// default to x-ozmail-compress
        	headerFields[3] = "x-ozmail-compress";
        }
        
        retVal = readBody(inputStream, contentLength);
        
    	// extract cookie header, if apply:
    	if (activeCookieSlot != -1) {
    		if (activeCookieName.equals("ozdata")) {
           		String cookieHeader = findHeader(new StringBuffer().append("set-").append(activeCookieName).toString(), lcase, raw);
           		if (cookieHeader != null) {
           			// form the string: [current_timestamp];[cookie header]
           			String cookieValue = new StringBuffer(String.valueOf(System.currentTimeMillis()))
           				.append(";")
           				.append(cookieHeader).toString();
           			// now replace into the activeCookies array
           			activeCookies[activeCookieSlot] = cookieValue;
           			refreshCookieState();
           		}
           	}
    	}
    	
        // Keep-alive holds for HTTP/1.1 without "connection: close", or whenever "connection:
        // keep-alive" is present. Without a Content-Length the body runs until the server closes,
        // so the connection cannot be reused.
        boolean keepAlive = lcase.startsWith("http/1.1") && (lcase.indexOf("connection: close") == -1) ||
                     lcase.indexOf("connection: keep-alive") != -1;
        // If no Content-Length, then we need to close the connection ourselves.
        keepAlive &= contentLength != -1;        
        if (!keepAlive) {
        	headerFields[2] = new Boolean(true);
        }
        // status code follows "HTTP/1.x "
        if (lcase.length() >= 12) {
            status = Integer.parseInt(lcase.substring(9, 12));
        	headerFields[0] = new Integer(status);
        }
        else {
        	headerFields[0] = new Integer(500);
        }
        return retVal;
    }

    

    private static String findHeader(String headerName, String lcase, String raw) {
        String retVal = null;
        // Matching is done on the lower-cased text so header names are found in any case. The
        // value is then cut from the raw text at the same offset, which keeps its original case.
        // This works because lower-casing leaves the length unchanged.
        int offset = lcase.indexOf(new StringBuffer().append(headerName).append(": ").toString());
        if (offset != -1) {
            // The value ends at whichever comes first, "\r" or "\n"; a line may end in "\n" alone,
            // as the header reader accepts.
            int lineEnd = lcase.indexOf("\n", offset);
            int crPos = lcase.indexOf("\r", offset);
            if (crPos != -1 && (lineEnd == -1 || crPos < lineEnd)) {
            	lineEnd = crPos;
            }
            if (lineEnd == -1) {
            	lineEnd = lcase.length();
            }
            retVal = raw.substring(offset + headerName.length() + 2, lineEnd);
        }
        return retVal;
    }
    
    /**
     * checks whether the active cookie for the given url holds a token that has not expired yet
     * @param urlStr
     * @return true if the token is still valid
     */
    private boolean hasValidCookie(String urlStr) {
    	if (activeCookies == null) {
    		return false;
    	}
    	String currentValue;
    	for (int i = 0; i < activeCookies.length; i += 2) {
    		// Entries in activeCookies come in pairs: even indices hold a URL and the next index
    		// holds its stored cookie value. Only the first matching URL is checked.
    		if (urlStr.equals(activeCookies[i])) {
    			// we found the url matches with one of the cookie
    			urlStr = activeCookies[i + 1];
    			// sendRequest asks before its loop matches the URL, so the slot of this URL's value
    			// is set here. The cookie counts as valid only when the active cookie is named
    			// "ozdata". Every other path returns false, so a POST
    			// without a live token takes the fallback protocol.
    			activeCookieSlot = i + 1;
    			if (activeCookieSlot != -1) {
    				if (activeCookieName.equals("ozdata")) {
			        	// search for token:
	    				if (MailTextUtils.isNullOrEmpty(urlStr)) {
	    					return false;
	    				}
			        	int tokenLoc = -1;
			        	if (activeCookieIndex > -1) {
			        		tokenLoc = urlStr.indexOf(cookieDomains[activeCookieIndex]);
			        	}
			        	// The domain must be found at an index above zero, which is always after
			        	// the leading timestamp. The token name is then searched only from that
			        	// point on.
			        	if (tokenLoc > 0) {
			        		tokenLoc = urlStr.indexOf(cookieTokenNames[activeCookieIndex], tokenLoc);
			        		if (tokenLoc > 0) {
			        			tokenLoc += cookieTokenNames[activeCookieIndex].length();
			        			// found token value, verify it by comparing the stored timestamp plus expiry (seconds) with now
			        			currentValue = urlStr.substring(0, urlStr.indexOf(';'));
			        			try {
			        				long sourceTime = Long.parseLong(currentValue); // source time
			        				int deltaLoc = urlStr.indexOf(';', tokenLoc); // determine delta
			        				// The expiry number runs from the end of the token name up to
			        				// the next ';', or to the end of the string if no ';' follows.
			        				currentValue = urlStr.substring(tokenLoc, deltaLoc == -1 ? urlStr.length(): deltaLoc);
			        				// The expiry is stored in seconds and the timestamp in
			        				// milliseconds, so the seconds are scaled by 1000 before
			        				// adding. For example, a timestamp of 1000000 with an expiry
			        				// of 3600 gives 1000000 + 3600000 = 4600000, and the token
			        				// stays valid while the current time is below that.
			        				long expiryTime = sourceTime + (Integer.parseInt(currentValue) * 1000);
			        				return (expiryTime > System.currentTimeMillis());
			        			}
			        			catch (NumberFormatException nfe) {
			        				// bad time stamp, ignore
			        				return false;
			        			}
			        		}
			        	}
			        }
    			}
    			// assume always expired
    			return false;
    		}
    	}
    	return false;
    }

    /**
     * registers a cookie into an in-memory data structure for future reference
     * @param name
     * @param domain
     * @param tokenName
     * @param attribs
     * @param enabled
     * @return the name, or null if there is no room left
     */
    public final String registerCookie(String name, String domain, String tokenName, String[] attribs, boolean enabled) {
    	if (cookieKeys == null) {
    		initCookies();
    	}
    	
    	// first search through array to see if no longer need to register:
    	for (int i = 0; i < cookieKeys.length; ++i) {
    		// Registering a name that already exists returns it unchanged and does not touch the
    		// stored attributes.
    		if (cookieKeys[i].equals(name)) {
    			// already registered
    			return name;
    		}
    	}
    	int index = cookieKeys.length;
    	// Only two cookies can be registered; a third returns null.
    	if (cookieKeys.length < 2) {
	    	// allocate a 2d-dimension in the attribute array
	        String[] allAttr = new String[attribs.length << 1];
	        
	        cookieDomains[index] = domain;
	        cookieTokenNames[index] = tokenName;
	        // enabled as the caller asks: only an enabled cookie is saved
	        cookieEnabled[index] = enabled;
	        
	        // Each attribute URL gets an empty value slot next to it. For example, two URLs become
	        // {u0, "", u1, ""}.
	        for (int i = 0; i < allAttr.length; i += 2) {
	        	allAttr[i] = attribs[i >> 1];
	        	allAttr[i + 1] = ""; // just place dummy value first
	        }
	        // allocate one more spot in the attributes
	        String[][] attributes = new String[index + 1][];
	        System.arraycopy(cookieAttributes, 0, attributes, 0, index);
	        cookieAttributes = attributes; // replace with the new attribute array
	        // set the current slot
	        cookieAttributes[index] = allAttr;
	        // now append the current name to the key array:
	        String[] keys = new String[index + 1];
	        System.arraycopy(cookieKeys, 0, keys, 0, index);
	        cookieKeys = keys; // replace the key array
	        keys[index] = name; // add new name
	        
	        activeCookieIndex = (short) index;
	        refreshCookieState();
	        
	        // save to persistent memory
	        saveCookies();
	        return name;
    	}
    	else {
    		// no room to register any more
    		return null;
    	}
    }

    /*
     * Threaded implementation version of transaction processing:  
     */
    static void runIdleLoop(final TransportManager transportMgr, WorkerThread processor) {
    	Response transResp;
    	long now = 0;
    	long activeSince = 0;
        while (!processor.stopRequested) {
            try {
                // drop a queued response, if any
                if (!transportMgr.responseQueue.isEmpty()) {
                    transResp = (Response) transportMgr.responseQueue.firstElement();
                    transportMgr.responseQueue.removeElement(transResp);
                }

                if (!processor.stopRequested) {
                	// check for hanging connections
                	now = System.currentTimeMillis();
                	// lastActivity is set while a transaction is being processed. A worker active
                	// for more than 60 seconds fails the head transaction and is replaced with a
                	// new transaction worker (the type-2 one held in transactionWorker).
                	if (transportMgr.transactionWorker != null && transportMgr.transactionWorker.lastActivity != 0) {
	                	activeSince = transportMgr.transactionWorker.lastActivity;
	                	if (now - activeSince > 60000) {
	                		transportMgr.failTransaction((Job) transportMgr.pendingTransactions.firstElement());
	                		if (transportMgr.transactionWorker != null) {
	                			transportMgr.transactionWorker.stop();
	                		}
	                		// replace the hanging worker
	                		transportMgr.transactionWorker = transportMgr.startWorker(2);
	                	}
                	}
                }

                // and go into wait/sleep after handling a single data processing unit
                if (!processor.stopRequested && transportMgr.responseQueue.isEmpty())
                {
                	// When there is no current transaction, the loop sleeps for 10 seconds;
                	// otherwise it checks again after 200 ms.
                	boolean bFullStop = transportMgr.responseQueue.isEmpty() && transportMgr.currentTransaction == null;
                    processor.pause(bFullStop ? 10000: 200);
                }
            } catch (Throwable e) {
            	// ignore all unexpected but otherwise recoverable errors
            }
        }
    }
    
    static void runTransactionLoop(final TransportManager transportMgr, WorkerThread processor) {
    	Job transaction = null;
        Response transResp = null;
        byte[] sendData = null;
    	while (!processor.stopRequested) {
    		transaction = null;
    		int errorCode = -1;
            try {
                if (!transportMgr.pendingTransactions.isEmpty()) {
                	Thread.sleep(200);
                    // A head transaction that differs from the current one is a new job, so any
                    // cached send data is discarded. The same head job means a retry, and its
                    // encoded data is reused.
                    if (transportMgr.currentTransaction != transportMgr.pendingTransactions.firstElement()) {
                    	transaction = (Job) transportMgr.pendingTransactions.firstElement();
                    	sendData = null;
                    	transportMgr.currentTransaction = transaction;
                    }
                    else {
                    	transaction = transportMgr.currentTransaction;
                    }
                    
                    // check to see if the user has stopped
                    if (transaction.finished) {
                        transportMgr.currentTransaction = null;
                        transportMgr.removePending(transaction);
                        // Throwing here sends a cancelled transaction through the shared cleanup
                        // below, where its listener is notified.
                        throw new Exception(); // create dummy exception to fall back into graceful clean-up mode
                    }
                    processor.lastActivity = System.currentTimeMillis(); // tag this worker is now active
                    transaction.phase = 1;
                    
                    try {
                	    // the data is kept while the same transaction is retried
                    	if (sendData == null) {
	                    	sendData = Template.toXmlBytes(transaction.templates, transaction.mode);
                    	}
                    }
                    catch (Throwable e) {
                    	sendData = null;
                        // After an out-of-memory error the cache is cleared and encoding is tried
                        // once more. If that also fails, the listener gets error 2010 and the job
                        // then fails with 2004.
                        if (e instanceof OutOfMemoryError) {
                        	MailTextUtils.clearCache();
                        	// one more try after cleanup
                        	try {
                        		sendData = Template.toXmlBytes(transaction.templates, transaction.mode);
                        	}
                        	catch (Throwable f) {
    							transportMgr.notifyListener(2010, "", null, transaction);
                        		sendData = null;
                        	}
                        }
                    }
                    
                    if (sendData == null) {
                    	errorCode = 2004;
                    	throw new IllegalArgumentException("Unsupported transaction, empty send message");
                    }
                    
                    String responseText = null;
                    boolean isError = false;
                    try {
	                    // Only mode-3 jobs are actually sent. For any other mode responseText
	                    // stays null, and the listener is called with a null response.
	                    if (transaction.mode == 3) {
	                    	// The request is treated as a secure POST only when the job is
	                    	// cookie-aware and names a cookie, which is what enables the fallback
	                    	// protocol and the 303 handling.
	                    	boolean isSecure = transaction.cookieAware && transaction.cookieName != null;
	                    	Object[] respHeaderFlds = new Object[4];
	                    	byte[] recvData = transportMgr.sendRequest(sendData, transaction, isSecure, respHeaderFlds);
	                    	String dataResponse = null;
	                    	if ((transaction.mode == 3) &&
	                    			"x-ozmail-compress".equals(respHeaderFlds[3])) {
	                    		if (recvData != null) {
	                    			dataResponse = Compressor.decompress(recvData);
	                    		}
	                    	}
	                    	else 
	                    	{
	                    		dataResponse = MailTextUtils.decodeUtf8(recvData, 0, recvData.length);
	                    	}
	                    	if (transaction.callback != null) {
	                    		transaction.callback.showStatus(transaction.owner, 60, null, transaction.context);
	                    	}
	                        responseText = dataResponse;
	                    }
                    }
                    catch (Throwable e) {
                        int failureCode = 0;
                        if (e instanceof OutOfMemoryError) {
                        	throw e;
                        }
                        
                        isError = true;
                        if (!processor.stopRequested) {
                            if (e instanceof IOException && e.toString().indexOf("HTTP") > -1) {
                            	failureCode = Integer.parseInt(transaction.errorCode) + 200202;
                            }
                            else if (e instanceof SecurityException) {
                            	failureCode = 2008;
                            }
                            boolean allowRetry;
                            // A job is retried up to three times. It stays at the head of the
                            // queue, so the next pass sends the same encoded data again.
                            if (transaction.retries < 3) {
                            	transaction.retries++;
                            	allowRetry = true;
                            }
                            else {
                            	allowRetry = false;
                            }
                        
                            if (!allowRetry) {
                            	errorCode = 2009;
                            	failureCode = 2009;
                            }
                            // An HTTP-related IOException or a SecurityException fails the job at
                            // once, whatever the retry count. Once retries are used up the code is
                            // 2009, because failureCode is already set at that point.
                            if (failureCode != 0) {
                            	errorCode = failureCode;
                            	throw e;
                            }
                            if (!allowRetry) {
                            	errorCode = 2003;
                            	throw e;
                            }
                        }
                    }

                    if (!isError && (!processor.stopRequested)) {
                        long startReceive = System.currentTimeMillis();
                        transResp = null;
                        if (responseText != null && responseText.length() > 0) {
                        	// A SyncMessage is built only when the first template is a
                        	// SyncCommand. Other template types reach the listener with a null
                        	// response.
                        	if (transaction.templates[0] instanceof SyncCommand) {
                        		transResp = new SyncMessage(responseText, (SyncCommand[]) transaction.templates);
                        	}
                        }
                        System.gc();
                        if (transaction.callback != null) {
                            transaction.callback.showStatus(transaction.owner, 80, null, transaction.context);
                        }
                        
                        // The transaction is set as current while the listener runs, then cleared
                        // and removed from the queue.
                        transportMgr.currentTransaction = transaction;
                        if (transaction.listener != null) {
                        	transportMgr.notifyListener(0, "", transResp, transaction);
                        }

                        System.gc();
                        transportMgr.currentTransaction = null;
                        transportMgr.removePending(transaction);
                    }
                }
                else {
                    transaction = null;
                    sendData = null;
                }
            }
            catch (Throwable error) {
                transportMgr.currentTransaction = null;
                if (error instanceof OutOfMemoryError) {
                	errorCode = 2010;
                }
                if (error instanceof IOException) {
                	// An IOException replaces any earlier error code with the job's own code plus
                	// 200202. The job's errorCode string must therefore parse as an integer.
                	errorCode = Integer.parseInt(transaction.errorCode) + 200202;
                }

                if (transaction != null) {
                    transaction.phase = 0;
                    transportMgr.removePending(transaction);
					if (transaction.listener != null) {
					    try {
					    	// If no code was set, the listener is given 2009.
					    	transportMgr.notifyListener(errorCode != -1 ? errorCode: 2009, "", null, transaction);
					    }
					    catch(Exception ignore)
					    {
					    	// could not notify listener of an error
					    }
					}
                }
                
                transportMgr.closeIfIdle();
            }

            if (!processor.stopRequested) {
            	// Clearing lastActivity stops the idle loop from treating this worker as hung
            	// between jobs.
            	processor.lastActivity = 0;
                if (!processor.stopRequested && transportMgr.pendingTransactions.isEmpty()) {
                    // When the queue is empty the worker pauses until enqueue wakes it (this
                    // worker is the type-2 one held in transactionWorker).
                    processor.pause(0);
                }
            }
        }
    }
    
}
