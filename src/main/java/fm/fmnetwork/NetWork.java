/*
 * Carries HTTP calls for a Qt/QML front end through the xUtils library and reports their outcome
 * back over the native runQml bridge. request parses a JSON description of one call, builds
 * RequestParams, picks the HTTP method and a callback class, starts the call and files its
 * Cancelable in the static hashMap under the caller's id. The two callback classes send
 * "progress", "error" and "success" events tagged with this instance's indicator and drop the id
 * from hashMap when the call finishes. saveCookie and getCookie keep a JSON object per
 * host-and-first-path-segment in DbCookieStore, and request can append those fields to the URL.
 * initWithLong sets the indicator and sets up x.Ext, so it comes before any request.
 */
package fm.fmnetwork;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.QtNative;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public final  class  NetWork
{

	/**
	 * Stays 0 until initWithLong runs; every runQml call from both callback classes passes this
	 * same value back.
	 */
	private    long    indicator;

	/**
	 * Read once when the instance is built; init hands its Application to xUtils.
	 */
	private    Activity   context = QtNative.activity();

	/**
	 * The callbacks fire it with "progress" (JSON text), "error" (the throwable's message) or
	 * "success" (response text or saved file path).
	 */
	private native void  runQml(
		 String event,     /* 触发的事件 */
		 String data,      /* 传回的数据 */
		 long   indicator  /* QML的标识  */
	);

	/**
	 * Has no Java caller here; the indicator is stored before init so that it is in place before
	 * any request can report back.
	 */
	private    void initWithLong(
		    long  indicator
	)
	{
		  this.indicator = indicator;
		  this.init();
	}

	/**
	 * Sets up xUtils globally for the application with debug logging off.
	 */
	private   void init(){
       x.Ext.init(context.getApplication());
       x.Ext.setDebug(false);
	}



	/**
	 * Static, so it is shared by every NetWork instance; ids are added by request and removed by
	 * cancelRequest or by a callback's onFinished. Reusing an id overwrites the earlier entry, so
	 * the older call can no longer be cancelled by id, and its onFinished removes the newer entry.
	 */
	private   static   HashMap<String , Callback.Cancelable>   hashMap
		 = new HashMap<String , Callback.Cancelable>();


	/**
	 * Reads the keys url and id (both required) plus optional timeout, charset, method, data,
	 * path, fileField, useCookie and header. A JSONException at any point, such as a missing id,
	 * is printed and no call starts; the input text is returned unchanged in every case.
	 */
	private  String   request(
		  String  json
	)
	{
		  try{
		  	    JSONObject   JsonObject   = new JSONObject( json );

		  	    String   url   =    JsonObject.getString("url")
                               .replaceAll("\\\\" ,  "");

		  	    RequestParams  requestParams    =   new RequestParams( );

		  	    requestParams.setUri( url );

		  	    if(JsonObject.has("timeout"))
		  	    	 requestParams.setConnectTimeout(JsonObject.getInt("timeout"));

                if(JsonObject.has("charset"))
                	 requestParams.setCharset(JsonObject.getString("charset"));

                      // A cache size of zero keeps responses out of the xUtils cache.
                      requestParams.setCacheSize(0);

                // GET with method "get" is the default when no method key is given; the callback
                // is picked in the branches below.
                HttpMethod          requestMethod           = HttpMethod.GET;
                Callback.ProgressCallback<?>        requestCallBack    = null;

                String         method   ="get";

                if(JsonObject.has("method"))
                	 method    = JsonObject.getString("method");

                // Non-upload requests send "data" as a raw JSON body. Upload sends its fields as
                // multipart form fields in its own branch.
                if(JsonObject.has("data"))
                 if(!method.equals("upload") )
                    {
                      // The data string goes out verbatim as a JSON body for get, post, put,
                      // delete and download alike.
                      requestParams.setAsJsonContent(true);
                      requestParams.setBodyContent(JsonObject.getString("data"));
                    }

                // Read only after the body is set, but before the call starts, so a missing id
                // aborts the whole request.
                String   id    = JsonObject.getString("id");

                if(method.equals("upload")){
                	 requestParams.setMultipart( true );
                	 requestCallBack   =   new RequestCallBack( id );
                	 if(JsonObject.has("data")){
                	 	 // For uploads data must itself be JSON object text; each of its keys
                	 	 // becomes a string form field next to the file.
                	 	 JSONObject  data  =  new JSONObject(JsonObject.getString("data"));
                	 	 for(Iterator<String> keys = data.keys(); keys.hasNext(); ){
                	 	 	 String  key  =  keys.next();
                	 	 	 requestParams.addBodyParameter(key , data.getString(key));
                	 	 }
                	 }

                	 String  path  =  JsonObject.getString("path");
                     int     dotGap = path.contains(".") ? path.lastIndexOf(".") + 1 : 0;
                     String  exe    = dotGap == 0 ? "application/octet-stream" : path.substring( dotGap );
                     // The lookup is case sensitive and all keys are lower case, so "PHOTO.JPG"
                     // falls back to the generic type; the lowercasing below applies to the MIME
                     // value, not to the extension.
                     String  mime   = mimeTypes.get(exe);
                     // unknown or missing extension falls back to a generic binary type
                     if(mime == null)
                          mime    = "application/octet-stream";
                     mime    = mime.toLowerCase(  );

                     // The multipart field name for the file defaults to "files[]" unless
                     // fileField overrides it.
                     String  fileField   = "files[]";

                     if(JsonObject.has("fileField"))
                          fileField    = JsonObject.getString("fileField");

                     requestParams.addBodyParameter(fileField ,  new File(path), mime);

                     // Uploads are sent as POST whatever else was asked.
                     requestMethod    = HttpMethod.POST;
                }
                else if(method.equals("download")){
                	// path is required for downloads; it becomes the absolute save location, and
                	// an existing partial file is resumed rather than renamed.
                	String  path  =  JsonObject.getString("path");
                	requestParams.setMultipart( true );
                	requestParams.setAutoResume(true);
                	requestParams.setAutoRename(false);
                	Environment.getExternalStorageDirectory().getAbsolutePath();
                	requestParams.setSaveFilePath( new File(path).getAbsolutePath( ) );
                	requestMethod    = HttpMethod.GET;
                	// DownloadCallBack receives the saved File, whose path is later sent as the
                	// success data.
                	requestCallBack   = new DownloadCallBack( id );
                }
                else{
                	 // Any method text other than these three, or the upload and download
                	 // branches, leaves GET in place.
                	 if("post".equals( method  )) requestMethod    = HttpMethod.POST;
                     else if ("put".equals( method ))  requestMethod    = HttpMethod.PUT;
                     else if ("delete".equals( method ))  requestMethod    = HttpMethod.DELETE;
                     requestCallBack    = new RequestCallBack( id );
                }

                if(JsonObject.has("useCookie"))
                 if(
	                 JsonObject.getBoolean("useCookie")
                 ){
                 	requestParams.setUseCookie(true);
                 	 // stored cookie values are sent as query parameters
                 	 String   extraParams   =   getCookie(url);
                 	 if(extraParams.length()  > 0)
                 	 {
                 	 	 JSONObject   extraParamsJSON  = new JSONObject(extraParams);
                 	 	 url     +=  (url.contains("?")) ? "&":"?";
                 	 	 Iterator<String>    keys   = extraParamsJSON.keys();
                 	 	 while(keys.hasNext())
                 	 	 {
                 	 	 	String  keyS  =  keys.next();
                        url    += encode(keyS) + "=" + encode(String.valueOf(extraParamsJSON.get(keyS))) + "&";
                 	 	 } url     =   url.substring(0 , url.length( ) - 1 );
                     requestParams.setUri( url );
                 	 }
                  }

               // Only the part before "?" is printed, so query values, including the
               // cookie-derived ones, stay out of the log.
               System.out.println("url:" + (url.contains("?") ? url.substring(0 , url.indexOf("?")) : url));

               // header must be a nested JSON object; each of its keys becomes one request header
               // set from its string value.
               if(JsonObject.has("header")){
                   JSONObject  header  = JsonObject.getJSONObject("header");
                   Iterator<String>   keys   = header.keys();
                   while(keys.hasNext()){
                       String  keyS  =keys.next();
                       requestParams.setHeader(keyS , header.getString(keyS));
                   }
               }

               // The call runs asynchronously; the returned handle is what cancelRequest later
               // acts on.
               Callback.Cancelable  connect       =  x.http(

               ).request(requestMethod , requestParams ,  requestCallBack );

               hashMap.put(id , connect);
		  }
		  catch (JSONException e)
		  {
			  e.printStackTrace();
		  }

		  return   json;
	}

	private    String   saveCookie(
		  String  JSON
	)    {
        DbCookieStore    cookieStore    = DbCookieStore.INSTANCE;

        try{
        	  JSONObject    JSONData      = new JSONObject( JSON );
        	  String        address       = JSONData.getString( "url" );

              address    = "http://" + address.replaceAll(
                       ".*//([^/]*/[^/]*/?).*", "$1"
             );

              JSONData.remove( "url" );

             HttpCookie    cookie    = new HttpCookie(
             	   address   ,   JSONData.toString( )
             );

             cookieStore.add(
             	URI.create( address ) ,  cookie
            );
        }catch(JSONException e) {
        	e.printStackTrace( );
        }

          return    JSON;
	}

	/**
	 * Applies the same cut as saveCookie so both resolve to the same key; of the cookies
	 * DbCookieStore returns for that URI, the value of the last one is used, and "" when the list
	 * is empty.
	 */
	private    String   getCookie(
		  String  url
	)	{

        url    = "http://" + url.replaceAll(
           ".*//([^/]*/[^/]*/?).*", "$1"
        );

        DbCookieStore    cookieStore    = DbCookieStore.INSTANCE;

            List<HttpCookie>   cookieList  =   cookieStore.get(

            	URI.create( url )
           );

        String         cookieValue    = "";

        if(!cookieList.isEmpty())
        {
              HttpCookie    cookie    = cookieList.get( cookieList.size( ) - 1 );
             cookieValue  =  cookie.getValue();
        }

       return    cookieValue;
	}

   /**
    * Encodes with UTF-8, which every Java runtime must support; if the exception were thrown, the
    * input would be returned unencoded.
    */
   private      String    encode(
                  String    string
   )
   {
            try
         {
               string  = URLEncoder.encode(
                  string   ,   "UTF-8"
               );
         }
         catch (UnsupportedEncodingException e)
         {
             e.printStackTrace();
         }

      return     string;
   }

	/**
	 * Does nothing for an unknown or already cancelled id and drops the entry only if cancel took
	 * effect; the callback's onFinished also removes it. The id is returned as given.
	 */
	private    String   cancelRequest(
		  String  id  )
	{
        Callback.Cancelable       connection        = hashMap.get( id        );

        if(connection       != null  &&  !connection.isCancelled()  )
       {
       	 connection.cancel()       ;
       	 if(connection.isCancelled()     )
       	 {
           hashMap.remove(    id    );
       	 }
       }

		return     id   ;
	}

   /**
    * Pairs the two arrays by index and skips null keys; values must be at least as long as keys.
    * Every value is stored as a string, so progress arrives as
    * {"total":"100","current":"40","isLoading":"true"}.
    */
   private      String   getJson(
                  String[]     keys   ,   String[]      values
       )
   {
      JSONObject      jSONObject       =  new    JSONObject(    );

      try{
         for(
         	 int index =   0   ;    index < keys .
         	 length    ;    index++
         )
         {
         	if(keys[index]   != null)
         	{
         		jSONObject.put(keys[index]   ,   values[index])  ;
         	}
         }
      }
      catch (JSONException e)
         {
            e.printStackTrace();
         }
       return   jSONObject.toString(  )  ;
   }
   /**
    * One instance per download id; hasError and data carry state from the earlier callbacks to
    * onFinished.
    */
   private class    DownloadCallBack

	  implements  Callback.ProgressCallback<File> {

        private String    id   ; private  boolean    hasError = false;

        private String    data;

        DownloadCallBack(
              String   id
               ) {
                this.id = id;
                }

        public void onWaiting() {       }

        public void onStarted() {
          // Resets state so the flags reflect only this run.
          data = "";
          hasError  = false;
        }

        public void onLoading(
          long totalBytes,long currentBytes,boolean isLoading
        )
       {
          // isLoading is worked out from the byte counts rather than taken from the library flag:
          // 100 of 100 bytes gives "false", 40 of 100 gives "true".
          runQml(
            "progress" ,
             getJson(
                new String[] {
                  "total" ,"current","isLoading"
                }
               , new String[] {
                       String.valueOf(totalBytes),
                       String.valueOf(currentBytes),
                       String.valueOf(currentBytes < totalBytes)
                }
             ) , indicator
          );
       }

       public void onSuccess(
         File result
       )
       {
          // Only the saved file's absolute path is kept; onFinished sends it as the success data.
          data     = result.getAbsolutePath();
       }

        public void onError(
 				  Throwable          throwable          ,   boolean     isOnCallback
        )
       {
          // The error goes to QML at once, and hasError then blocks the later success event.
          runQml("error", throwable.getMessage(), indicator);
          hasError = true;
       }

       /**
        * A cancelled download sends no event of its own; it only stops the success event.
        */
       public void onCancelled(Callback.CancelledException e) { hasError = true; }

        /**
         * Always frees the id, but sends "success" only if neither onError nor onCancelled ran.
         */
        public void onFinished()
       {
          hashMap.remove(id);
           if(!hasError)   runQml("success", data, indicator);
       }
   }
    /**
     * Same event flow as DownloadCallBack but for text responses; used for get, post, put, delete
     * and upload.
     */
    private    class     RequestCallBack

		     implements    Callback.ProgressCallback<String> {

         private   boolean  hasError       = false;

          private  String   id, data    ;

        RequestCallBack(String id)     {
          this.id = id;
        }

        @Override
      public    void       onWaiting()    {      }

        @Override
        public void        onStarted()
        {
          // Setting data to "" here means the append in onSuccess yields exactly the response
          // text.
          data       = "";
          hasError   = false;
        }

        @Override    public    void    onLoading(long totalBytes   ,  long currentBytes , boolean isLoading)
        {
          // Sends the same progress shape as the download callback, with isLoading derived from
          // the byte counts.
          runQml (
            "progress" ,
            getJson(

               new String[]
                {
                  "total" ,  "current" ,   "isLoading"
                } ,

                new String[]   {
                 String.valueOf(totalBytes),
                 String.valueOf(currentBytes),
                 String.valueOf(
                  currentBytes < totalBytes
                 )
                }
            )
            , indicator
          );
        }
        @Override
        public void onSuccess(String result)     {
          // Appends to the text that onStarted reset, so data holds the response body when
          // onFinished sends it.
          data += result;
        }
        @Override     public    void   onError(
        	 Throwable  ex  ,   boolean isOnCallback
        )    {
          // Reports the failure immediately; success is then suppressed in onFinished.
          runQml("error", ex.getMessage(), indicator);
           hasError = true;
         }
         @Override     public    void  onCancelled(
         Callback.CancelledException e
         )  { hasError = true; }
         @Override
         public void onFinished() {
           // As in DownloadCallBack, the id is freed before the success check, so cancelRequest
           // with this id afterwards does nothing.
           hashMap.remove(id);
           if (!hasError)
             runQml("success", data, indicator);
         }
    }
	/**
	 * Built once when the class loads; keys are lower-case extensions without the dot, as produced
	 * by request's upload branch.
	 */
	private static  HashMap<String, String> mimeTypes =
            getMimes();

     /**
      * Later puts replace earlier ones, so a key listed twice, such as "js" or "mpga", keeps its
      * last value (here the same value both times).
      */
     private   static HashMap<String,String>     getMimes(   )              {
            HashMap<String, String> mimes = new HashMap<String, String>();

            mimes.put("ez", "application/andrew-inset");
            mimes.put("hqx", "application/mac-binhex40");
            mimes.put("cpt", "application/mac-compactpro");
            mimes.put("doc", "application/msword");
            mimes.put("docx", "application/msword");
            mimes.put("bin", "application/octet-stream");
            mimes.put("dms", "application/octet-stream");
            mimes.put("lha", "application/octet-stream");
            mimes.put("lzh", "application/octet-stream");
            mimes.put("exe", "application/octet-stream");
            mimes.put("class", "application/octet-stream");
            mimes.put("so", "application/octet-stream");
            mimes.put("dll", "application/octet-stream");
            mimes.put("oda", "application/oda");
            mimes.put("pdf", "application/pdf");
            mimes.put("ai", "application/postscript");
            mimes.put("eps", "application/postscript");
            mimes.put("ps", "application/postscript");
            mimes.put("smi", "application/smil");
            mimes.put("smil", "application/smil");
            mimes.put("mif", "application/vnd.mif");
            mimes.put("xls", "application/vnd.ms-excel");
            mimes.put("xlsx", "application/vnd.ms-excel");
            mimes.put("ppt", "application/vnd.ms-powerpoint");
            mimes.put("pptx", "application/vnd.ms-powerpoint");
            mimes.put("wbxml", "application/vnd.wap.wbxml");
            mimes.put("wmlc", "application/vnd.wap.wmlc");
            mimes.put("wmlsc", "application/vnd.wap.wmlscriptc");
            mimes.put("bcpio", "application/x-bcpio");
            mimes.put("vcd", "application/x-cdlink");
            mimes.put("pgn", "application/x-chess-pgn");
            mimes.put("cpio", "application/x-cpio");
            mimes.put("csh", "application/x-csh");
            mimes.put("dcr", "application/x-director");
            mimes.put("dir", "application/x-director");
            mimes.put("dxr", "application/x-director");
            mimes.put("dvi", "application/x-dvi");
            mimes.put("spl", "application/x-futuresplash");
            mimes.put("gtar", "application/x-gtar");
            mimes.put("hdf", "application/x-hdf");
            mimes.put("js", "application/x-javascript");
            mimes.put("skp", "application/x-koan");
            mimes.put("skd", "application/x-koan");
            mimes.put("skt", "application/x-koan");
            mimes.put("skm", "application/x-koan");
            mimes.put("latex", "application/x-latex");
            mimes.put("nc", "application/x-netcdf");
            mimes.put("cdf", "application/x-netcdf");
            mimes.put("sh", "application/x-sh");
            mimes.put("shar", "application/x-shar");
            mimes.put("swf", "application/x-shockwave-flash");
            mimes.put("sit", "application/x-stuffit");
            mimes.put("sv4cpio", "application/x-sv4cpio");
            mimes.put("sv4crc", "application/x-sv4crc");
            mimes.put("tar", "application/x-tar");
            mimes.put("tcl", "application/x-tcl");
            mimes.put("tex", "application/x-tex");
            mimes.put("texinfo", "application/x-texinfo");
            mimes.put("texi", "application/x-texinfo");
            mimes.put("t", "application/x-troff");
            mimes.put("tr", "application/x-troff");
            mimes.put("roff", "application/x-troff");
            mimes.put("man", "application/x-troff-man");
            mimes.put("me", "application/x-troff-me");
            mimes.put("ms", "application/x-troff-ms");
            mimes.put("ustar", "application/x-ustar");
            mimes.put("src", "application/x-wais-source");
            mimes.put("xhtml", "application/xhtml+xml");
            mimes.put("xht", "application/xhtml+xml");
            mimes.put("zip", "application/zip");
            mimes.put("au", "audio/basic");
            mimes.put("snd", "audio/basic");
            mimes.put("mid", "audio/midi");
            mimes.put("midi", "audio/midi");
            mimes.put("kar", "audio/midi");
            mimes.put("mpga", "audio/mpeg");
            mimes.put("mp2", "audio/mp2");
            mimes.put("mp3", "audio/mp3");
            mimes.put("aif", "audio/x-aiff");
            mimes.put("aiff", "audio/x-aiff");
            mimes.put("aifc", "audio/x-aiff");
            mimes.put("m3u", "audio/x-mpegurl");
            mimes.put("ram", "audio/x-pn-realaudio");
            mimes.put("rm", "audio/x-pn-realaudio");
            mimes.put("rpm", "audio/x-pn-realaudio-plugin");
            mimes.put("ra", "audio/x-realaudio");
            mimes.put("wav", "audio/wav");
            mimes.put("pdb", "chemical/x-pdb");
            mimes.put("xyz", "chemical/x-xyz");
            mimes.put("bmp", "image/bmp");
            mimes.put("gif", "image/gif");
            mimes.put("ief", "image/ief");
            mimes.put("jpeg", "image/jpeg");
            mimes.put("jpg", "image/jpeg");
            mimes.put("jpe", "image/jpeg");
            mimes.put("png", "image/png");
            mimes.put("tiff", "image/tiff");
            mimes.put("tif", "image/tiff");
            mimes.put("djvu", "image/vnd.djvu");
            mimes.put("djv", "image/vnd.djvu");
            mimes.put("wbmp", "image/vnd.wap.wbmp");
            mimes.put("ras", "image/x-cmu-raster");
            mimes.put("pnm", "image/x-portable-anymap");
            mimes.put("pbm", "image/x-portable-bitmap");
            mimes.put("pgm", "image/x-portable-graymap");
            mimes.put("ppm", "image/x-portable-pixmap");
            mimes.put("rgb", "image/x-rgb");
            mimes.put("xbm", "image/x-xbitmap");
            mimes.put("xpm", "image/x-xpixmap");
            mimes.put("xwd", "image/x-xwindowdump");
            mimes.put("igs", "model/iges");
            mimes.put("iges", "model/iges");
            mimes.put("msh", "model/mesh");
            mimes.put("mesh", "model/mesh");
            mimes.put("silo", "model/mesh");
            mimes.put("wrl", "model/vrml");
            mimes.put("vrml", "model/vrml");
            mimes.put("css", "text/css");
            mimes.put("html", "text/html");
            mimes.put("htm", "text/html");
            mimes.put("asc", "text/plain");
            mimes.put("txt", "text/plain");
            mimes.put("rtx", "text/richtext");
            mimes.put("rtf", "text/rtf");
            mimes.put("sgml", "text/sgml");
            mimes.put("sgm", "text/sgml");
            mimes.put("tsv", "text/tab-separated-values");
            mimes.put("wml", "text/vnd.wap.wml");
            mimes.put("wmls", "text/vnd.wap.wmlscript");
            mimes.put("etx", "text/x-setext");
            mimes.put("xsl", "text/xml");
            mimes.put("xml", "text/xml");
            mimes.put("mpeg", "video/mpg");
            mimes.put("mpg", "video/mpg");
            mimes.put("mpe", "video/x-mpeg");
            mimes.put("qt", "video/quicktime");
            mimes.put("mov", "video/quicktime");
            mimes.put("mxu", "video/vnd.mpegurl");
            mimes.put("avi", "video/x-msvideo");
            mimes.put("movie", "video/x-sgi-movie");
            mimes.put("ice", "x-conference/x-cooltalk");

            mimes.put("3gp" , "video/3gpp");
            mimes.put("mp4" , "video/mp4");

            mimes.put("rp"  ,  "image/vnd.rn-realpix");

            mimes.put("qml"  ,  "application/octet-stream");
            mimes.put("xmind"  ,  "application/octet-stream");
            mimes.put("apk" , "application/vnd.android.package-archive");

            mimes.put("asf" , "video/x-ms-asf");
            mimes.put("c" , "text/plain");
            mimes.put("conf" , "text/plain");
            mimes.put("cpp" , "text/plain");
            mimes.put("gz" , "application/x-gzip");
            mimes.put("h" , "text/plain");
            mimes.put("jar" , "application/java-archive");
            mimes.put("java" , "text/plain");
            mimes.put("js" , "application/x-javascript");
            mimes.put("log" , "text/plain");
            mimes.put("m4a" , "audio/mp4a-latm");
            mimes.put("m4b" , "audio/mp4a-latm");
            mimes.put("m4p" , "audio/mp4a-latm");
            mimes.put("m4u" , "video/vnd.mpegurl");
            mimes.put("m4v" , "video/x-m4v");
            mimes.put("mpc" , "application/vnd.mpohun.certificate");
            mimes.put("mpg4" , "video/mp4");
            mimes.put("mpga" , "audio/mpeg");
            mimes.put("msg" , "application/vnd.ms-outlook");
            mimes.put("ogg" , "audio/ogg");
            mimes.put("pps" , "application/vnd.ms-powerpoint");
            mimes.put("prop" , "text/plain");
            mimes.put("rc" , "text/plain");
            mimes.put("rmvb", "audio/x-pn-realaudio");
            mimes.put("tgz" , "application/x-compressed");
            mimes.put("wma" , "audio/x-ms-wma");
            mimes.put("wmv" , "audio/x-ms-wmv");
            mimes.put("wps" , "application/vnd.ms-works");
            mimes.put("z" , "application/x-compress");
            mimes.put("sqlite" , "text/plain");
            mimes.put(""    ,    "*/*");

         return  mimes;
	}
}
