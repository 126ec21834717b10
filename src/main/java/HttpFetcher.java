/*
 * Fetches a URL with HTTP GET on a background thread and reports the outcome to the controller
 * through handleCommand: 101 with the body text on success, or 100 with accumulated error text
 * otherwise. The constructor starts the fetch at once. m_cancel is shared between the calling
 * thread and the worker: the worker checks it at several points and sets it to true when a fetch
 * completes. The body is read one byte per char, either for exactly the advertised length or, when
 * no length is given, up to a fixed cap.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * <p>Title: HTTP Fetcher</p>
 * <p>Description: HTTP GET </p>
 */

public final class HttpFetcher implements Runnable
{
    // PUBLIC

    /**
     * Creates a new HTTP Fetcher.
     * @param p_url The URL to fetch
     * @param p_controller The GooeR controller
     */
    public HttpFetcher(String p_url, GooerController p_controller)
    {
        super();
        m_connection = null;
        m_in = null;
        m_url = p_url;
        m_controller = p_controller;

        // The fetch begins inside the constructor, so no separate start call is needed.
        startAsync(false);
    }

    /**
     * Starts an asynchronous GET.
     * @param p_cancel Cancel?
     */
    public final void startAsync(boolean p_cancel) {
        // The flag is written here by the calling thread and read by the worker. Passing true
        // makes the new thread's run only close the shared connection and stream. If the thread
        // cannot be created or started, the exception is swallowed and no callback is made.
        m_cancel = p_cancel;
        try {
            Thread thread = new Thread(this);
            thread.start();
        }
        catch (Exception e) {
        }
    }

    /**
     * HTTP GET run method.
     */
    public final void run() {
        if (!m_cancel) {
            StringBuffer p_data = new StringBuffer();
            String httpError = "";
            String error = "";
            int p_responseCode = -1;            
            long p_contentLength = -1;
            boolean p_message=true;
            long p_length = 0;
            try {
                m_connection = (HttpConnection)Connector.open(m_url);
                m_connection.setRequestMethod(HttpConnection.GET);
                // getResponseCode sends the request. A cancellation seen right after it returns at
                // once, with no callback.
                p_responseCode = m_connection.getResponseCode();

                /* Stop if cancelled. */
                if (m_cancel) return;

                m_in = m_connection.openInputStream();
                if (m_connection instanceof HttpConnection)
                {
                    p_contentLength = m_connection.getLength();
                }
                // When the length is known, exactly that many reads are made, and end-of-stream
                // results are skipped rather than ending the loop; a length of 5 with only 3 bytes
                // available gives 5 reads and 3 chars.
                if (p_contentLength != -1)
                {
                    p_message = false;
                    for (int i = 0; i < p_contentLength; i++)
                    {
                        /* Stop if cancelled. */
                        if ((m_cancel)) return;
                        int ch = m_in.read();
                        if (ch != -1)
                        {
                            // Each byte becomes one char directly, so no charset decoding takes
                            // place.
                            p_data.append((char)ch);
                        }
                    }
                }
                // Without a length, reading stops at end of stream or once p_length passes 15000;
                // because the test comes after the increment, at most 15001 chars are kept.
                if (p_message)
                {
                    int ch;
                    do
                    {
                        ch = m_in.read();
                        if (ch == -1)
                        {
                            break;
                        }
                        p_data.append((char)ch);
                        p_length++;
                    }
                    while (p_length <= 15000L);
                }
            }
            catch (Exception e) {
                // getMessage may return null, which the check further down handles.
                httpError = e.getMessage();
            }
            try
            {
                // This also covers the case where opening failed before any response code was read
                // (code still -1) but a connection object exists. Any exception while re-querying
                // the code or message is ignored.
                if (p_responseCode != HttpConnection.HTTP_OK && m_connection != null)
                {
                    int code = m_connection.getResponseCode();
                    if (code > 0)
                    {
                        error = (new StringBuffer()).append(error).append(GooerController.strings.get("E3")).append(": ")
                            .append(code).append("\n").toString();
                    }
                    String msg = m_connection.getResponseMessage();
                    if (msg != null && msg.length() > 0)
                    {
                        error = (new StringBuffer()).append(error).append(GooerController.strings.get("E4")).append(": ")
                                .append(msg).append("\n").toString();
                    }            
                }
            }
            catch (Exception e1)
            {
            }            
            if (httpError != null && httpError.length() > 0)
            {
                error = (new StringBuffer()).append(error).append(GooerController.strings.get(GooerController.exceptionKey)).append(": ")
                        .append(httpError).append("\n").toString();
            }
            // The connection and stream are closed before the controller is notified.
            closeQuietly();
            if (!m_cancel)
            {
                // An empty body also counts as failure, so a 200 response with no data reports 100
                // with an empty error string.
                if (error.length() > 0 ||p_data.length()==0)
                {
                    m_controller.handleCommand(100, null, null, error);
                }                
                else
                {
                    m_controller.handleCommand(101, null, null, p_data.toString());
                }
            }
            // Marking the run as done means any later checks of the flag see it as cancelled.
            m_cancel=true;
            return;
        }
        // Only the cancelled path reaches this close.
        closeQuietly();
    }
    // PRIVATE

    /**
     * Closes any opened connections.
     */
    private void closeQuietly()
    {
        // Each close has its own try, so a failure closing the stream does not stop the connection
        // from being closed.
        try
        {
            if (m_in != null) m_in.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            if (m_connection != null) m_connection.close();
        }
        catch (Exception e)
        {
        }        
        m_connection = null;
        m_connection = null;       
    }

    /** HTTP Connection. */
    private HttpConnection m_connection = null;

    /** Input Stream. */
    private InputStream m_in = null;

    /** Cancel flag. */
    private boolean m_cancel=false;
    
    /** URL to fetch. */
    private String m_url=null;
    
    /** GooeR controller object */
    private GooerController m_controller=null;
}
