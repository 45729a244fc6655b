package network;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Contains the request and response information of a download.
 */
public class CzHttpResponse implements Serializable {

	/**
	 * 防止jvm 认为类被更改而为错误
	 */
    private static final long serialVersionUID = -3442275647849500105L;
    
    /**
     * Only classes in this package can create one.
     */
    protected CzHttpResponse(int requestId,String requestMethod,String url)
	{
		this.requestId = requestId;
		this.requestMethod = requestMethod;
		this.url = url;
	}
    /**
     * the Throwable thrown during execution of the request
     */
    public Throwable throwable;

    /**
     * the unique request_id which is associtated with the response
     */
    public int requestId;

    /**
     * the url of the request
     */
    public String url;

    /*
     * request properties
     */
    public String requestMethod;
    public Map<String, List<String>> requestProperties;
    
    /**
     * response code from the Http server
     */
    public int responseCode;
    public String responseMessage;
    /**
     * Holds error text, such as an exception message or the no-space notice, never the downloaded
     * data.
     */
    public String responseBody;
    public Map<String, List<String>> headerFields;
    public String contentType;
    public String contentEncoding;
    /**
     * -1 when the server gave no length.
     */
    public int contentLength; //byte
    /**
     * Updated while bytes are written, and read by progress callbacks.
     */
    public long currentFileLength;
    /**
     * Milliseconds since the epoch from the response headers, or 0 when absent.
     */
    public long date;
    public long expiration;
}
