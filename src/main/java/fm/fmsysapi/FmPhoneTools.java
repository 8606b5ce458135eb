/*
 * Connects a host app to Android phone services. Each handler takes one string argument (a path, a
 * number, a code or JSON text) and returns a string result: mostly "1" for success and "0" for
 * failure, sometimes a path, a JSON object or "true"/"false". Mail, browser, call, SMS, video and
 * document actions are all started as intents through module.getActivity(), each with its own
 * request code. playVideo and opendoc share the hhwyCatch folder on external storage: they empty
 * it, copy the file in and open the copy. getScreenState only sees real angles after initWithLong
 * has enabled the orientation listener, and getMobileInfo builds its JSON from the size helpers
 * passed through formatFileSize.
 */
package fm.fmsysapi;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone useful toolkit.
 *
 */
public class FmPhoneTools
{
	/**
	 * Results are strings, so success and failure are the text "1" and "0" rather than booleans.
	 * saveImgToGallery also returns "0" on failure, even though its success value is a path.
	 */
	private static final String SUCCESS = "1";
	private static final String FAILURE = "0";
	/**
	 * Sent unchanged in getMobileInfo's "batteryLevel" field. No code in this class assigns it, so
	 * it stays 0 unless it is set from outside.
	 */
	public static float batteryLevel = 0;
	/**
	 * Returned by getOpenUrl and set back to "" by resetOpenUrl; no other method here writes it.
	 */
	public static String OPENURl = "";
	/**
	 * Holds the last angle in degrees from SreenOrientationListener and is read by getScreenState.
	 * It stays 0, which means portrait, until the listener fires.
	 */
	public static int newOrientation = 0;
	/**
	 * Maps a lowercase file extension to the MIME type fileOpen uses for every type its html,
	 * audio and video branches do not handle. The lookup is case-sensitive, so "PDF" finds no
	 * entry and fileOpen returns "0".
	 */
	private static String strJSONType = "{\"bmp\":\"image/*\", \"jpeg\":\"image/*\", \"jpg\":\"image/*\", "
			+ "\"gif\":\"image/*\", \"pdf\":\"application/pdf\", \"txt\":\"text/plain\", "
			+ "\"js\":\"text/javascript\", \"xml\":\"text/xml\", \"css\":\"text/css\", "
			+ "\"chm\":\"application/x-chm\", \"doc\":\"application/msword\", \"docx\":\"application/msword\", "
			+ "\"xls\":\"application/vnd.ms-excel\", \"xlsx\":\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\","
			+ " \"ppt\":\"application/vnd.ms-powerpoint\", \"pptx\":\"application/vnd.openxmlformats-officedocument.presentationml.presentation\"}";

	/**
	 * "#0" prints whole numbers only, while "#0.#" keeps at most one decimal. formatFileSize picks
	 * one of the two by its isInteger flag.
	 */
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");

	private long indicator;

	/**
	 * Must run before getScreenState can give real results, because besides storing the indicator
	 * it starts the listener that writes newOrientation.
	 */
	private void initWithLong(long indicator)
	{
		this.indicator = indicator;
		
		SreenOrientationListener mSreenOrientationListener=new SreenOrientationListener(module.getActivity());
		// Enabling starts the sensor callbacks into onOrientationChanged. Without this,
		// newOrientation stays 0 and getScreenState always answers "2".
		mSreenOrientationListener.enable();
	}

	/**
	 * Converts each element with getString. Any failure, including a null array, returns an empty
	 * array instead of a partial one, so mail gets no addresses rather than an exception.
	 */
	public static String[] toStringArray(JSONArray arr)
	{
	    String[] str;
		try {
			str = new String[arr.length()];
			for (int i=0; i<str.length; ++i)
			{
				str[i] = arr.getString(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			str = new String[0];
		} 
	    return str;
	}

	/**
	 * Sends an email.
	 * 
	 * @param value	Information about an email.
	 * @return Email states.
	 */
	private String mail(String value)
	{		
		String ret = FAILURE;
		try
		{
			// Expects the JSON keys "recivers", "carbonCopy", "subject", "content" and "title". A
			// missing key throws JSONException, which the catch below swallows, leaving the result
			// "0".
			JSONObject jsonObject = new JSONObject(value);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, FmPhoneTools.toStringArray(jsonObject.getJSONArray("recivers")));
			intent.putExtra(android.content.Intent.EXTRA_CC, FmPhoneTools.toStringArray(jsonObject.getJSONArray("carbonCopy")));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,jsonObject.getString("subject"));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, jsonObject.getString("content"));
			
			// The chooser title comes from "title". "1" means the chooser was started, not that
			// any mail was sent.
			module.getActivity().startActivityForResult(Intent.createChooser(intent, jsonObject.getString("title")), 0);
			ret = SUCCESS;
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		return ret;
	}
	
	/**
	 * Gets url opened by the software.
	 * 
	 * @return the URL
	 */
	private String getOpenUrl(String value)
	{
		// The value argument is ignored; handlers take one string even when they need none.
		return OPENURl;
	}
	
	/**
	 * Clears the stored url.
	 * 
	 * @return URL
	 */
	private String resetOpenUrl(String value)
	{
		OPENURl = "";
		return OPENURl;
	}
	
	/**
	 * Uses the default browser to open the page.
	 * 
	 * @param value		The URL
	 * @return Whether the boot is successful
	 */
	private String browser(String value)
	{
		String ret = FAILURE;
		try
		{
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			// Uri.parse does not check the text, so any string is accepted. If no activity can
			// handle the data, the start call throws, the empty catch swallows it and "0" is
			// returned.
			Uri content_url = Uri.parse(value);
			it.setData(content_url);
			module.getActivity().startActivityForResult(it, 2);
			ret = SUCCESS;
		}
		catch(Exception e)
		{}
		return ret;
	}
	
	/**
	 * Makes a phone call.
	 * 
	 * @param value		Phone number
	 * @return	Whether the boot is successful
	 */
	private String phone(String value)
	{
		String ret = FAILURE;
		try
		{
			// ACTION_CALL places the call straight away instead of opening the dialer. If the call
			// permission is missing, the start throws and the method returns "0".
			Intent intent = new Intent ("android.intent.action.CALL",Uri.parse("tel:"+value));
			module.getActivity().startActivityForResult(intent, 3);
			ret = SUCCESS;
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		return ret;
	}
	
	/**
	 * Sends text messages.
	 * 
	 * @param value
	 * @return Whether the boot is successful
	 */
	private String sms(String value)
	{
		String ret = FAILURE;
		try
		{
			// Expects JSON with "phoneNum" and "strContent". The smsto: URI opens a message
			// composer addressed to that number, with the body prefilled through the "sms_body"
			// extra.
			JSONObject jsonObject = new JSONObject(value);
			String phoneNum = jsonObject.getString("phoneNum");
			String strContent = jsonObject.getString("strContent");
			Uri uri = Uri.parse("smsto:"+phoneNum);
			Intent it = new Intent(Intent.ACTION_SENDTO,uri);
			it.putExtra("sms_body", strContent);
			module.getActivity().startActivityForResult(it, 4);
			ret = SUCCESS;
		}
		catch(Exception e)
		{}
		return ret;
	}
	/**
	 * Plays a video. 
	 * 
	 * @param filePath
	 * @return If the system plays a video, return 1; if not, return 0. 
	 */
	public String playVideo(String filePath)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The subtype defaults to "mp4", so an unrecognised extension such as ".mkv" is still
			// sent as "video/mp4". Matching ignores case through toLowerCase.
			String type = "mp4";
			if(filePath.toLowerCase().endsWith(".mp4"))
			{
				type = "mp4";
			}
			else if(filePath.toLowerCase().endsWith(".3gp"))
			{
				type = "3gp";
			}
			else if(filePath.toLowerCase().endsWith(".mov"))
			{
				type = "mov";
			}
			else if(filePath.toLowerCase().endsWith(".wmv"))
			{
				type = "wmv";
			}
			File file = new File(filePath);
			String strfilePath = filePath;
			// An existing local file is played from a file URI. A path that is not a file on disk,
			// such as a stream address, goes to the else branch and is parsed as a URI unchanged.
			if (file.exists()) 
			{
				// A file already in the cache folder is played where it is, since clearing the folder would delete it.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !filePath.startsWith(getExternalPath(""))) 
				{
					String copyPath = Environment.getExternalStorageDirectory().getPath() + "/hhwyCatch/";
					File path = new File(copyPath);
					if (!path.exists()) 
					{
						path.mkdirs();
					}
					else
					{
						// Every file in the folder is deleted first, so it holds at most the one
						// new copy; a copy made earlier for another video or document is removed.
						File[] files = path.listFiles();
						for(int i = 0; i<files.length; i++)
						{
							files[i].delete();
						}
					}
					copyPath = copyPath + file.getName();
					// If the copy fails, strfilePath keeps the original path, so the video still
					// plays from where it is.
					if(copyFile(filePath, copyPath))
					{
						strfilePath = copyPath;
					}
				}
				Uri uri = Uri.fromFile(new File(strfilePath));
				intent.setDataAndType(uri, "video/" + type);
			}
			else
			{
				intent.setDataAndType(Uri.parse(filePath), "video/" + type);
			}
			module.getActivity().startActivityForResult(intent, 5);
			return SUCCESS;
		}
		catch(Exception e)
		{
			System.out.println(e);
			return FAILURE;
		}
	}
	
	/**
	 * Gets the current state of screen. 
	 * 
	 * @param args
	 * @return Current state of screen.
	 */
	private String getScreenState(String args)
	{
		// Maps the angle to a code shared with switchoverScreen: 90 gives "16", 180 gives "4", 270
		// gives "8", and 10 or 330 give "2". The bounds are exclusive, so exactly 45, 135, 225 or
		// 315, and the -1 the listener reports when the device lies flat, all fall through to the
		// default "2".
		String str ="2";
		if (newOrientation > 45 && newOrientation < 135)
		{
			//reverseLandscape
			return "16";
		}
		else if(newOrientation > 135 && newOrientation < 225)
		{
			//reversePortrait
			newOrientation = 180;
			// Reading a reverse-portrait angle also sets the stored angle to 180 until the
			// listener next reports.
			return "4";
		}
		else if(newOrientation > 225 && newOrientation < 315)
		{
			//landscape  topLeft to landscape
			return "8";		
		}
		else if (newOrientation > 315 && newOrientation < 360 || newOrientation >= 0 && newOrientation < 45)
		{
			//portrait	
			return "2";
		}
		
		return str;
	}
	
	/**
	 * Switches the screen orientation.
	 * 
	 * @param args
	 * @return "" after the orientation is requested.
	 */
	private String switchoverScreen(String args)
	{
		// Takes the same codes getScreenState returns. "system" hands orientation back to the
		// system, and any other text, including "", lets the sensor choose among all four
		// orientations.
		if (args.equals("16"))
		{
			//reverseLandscape
			module.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else if(args.equals("4"))
		{
			//reversePortrait
			newOrientation = 180;
			// Setting the angle to 180 here makes getScreenState report "4" at once, before the
			// sensor has reported the new position.
			module.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}	
		else if(args.equals("8"))
		{
			//landscape  topLeft to landscape
			module.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (args.equals("2"))
		{
			//portrait
			module.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(args.equals("system"))
		{
			module.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			module.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		
		return "";
	}
	
    /**
     * Opens files according to MIME types to be processed by the android system.
     * 
     * @param filePath
     * @return the open state.
     */
    private String opendoc(String filePath)
    {
    	try
		{
    		// Throws when the path has no dot, because lastIndexOf gives -1; the catch then
    		// returns "0". The extracted type is only logged.
    		String type = filePath.substring(filePath.lastIndexOf("."));
    		System.out.println("type:" + type);
    		File file = new File(filePath);
    		String fileName = file.getName();
    		System.out.println("fileName:" + fileName);
    		// A file already in the cache folder is opened where it is, since clearing the folder would delete it.
    		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !filePath.startsWith(getExternalPath(""))) 
    		{
    			String copyPath = Environment.getExternalStorageDirectory().getPath() + "/hhwyCatch/";
    			File path = new File(copyPath);
				if (!path.exists()) 
				{
					path.mkdirs();
				}
				else
				{
					// Same clearing as in playVideo: the shared folder is emptied before the copy,
					// so only the latest opened file survives there.
					File[] files = path.listFiles();
					for(int i = 0; i<files.length; i++)
					{
						files[i].delete();
					}
				}
				copyPath = copyPath + fileName;
				// Falls back to opening the original path when copying fails, so a copy error does
				// not stop the file from opening.
				if(copyFile(filePath, copyPath))
				{
					return fileOpen(copyPath);
				}
				else
				{
					return fileOpen(filePath);
				}
    		}
    		else
    		{
    			return fileOpen(filePath);
    		}
		}
		catch(Exception e)
		{
			System.out.println(e);
			return FAILURE;
		}
    }
	
	public static String fileOpen(String filePath)
	{
		// Takes the text after the last dot, so "a/b.Report.pdf" gives "pdf". With no dot,
		// lastIndexOf gives -1 and the whole path becomes the type, which finds no JSON entry and
		// yields "0".
		String type = filePath.substring(filePath.lastIndexOf(".") + 1);
		Intent intent  = new Intent(Intent.ACTION_VIEW);
		if (type.equals("htm") || type.equals("html"))
		{
			Uri uri = Uri.parse(filePath).buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content").encodedPath(filePath).build();
			intent.setDataAndType(uri, "text/html");
		}
		else if (type.equals("mp3") || type.equals("MP3") || type.equals("m4a"))
		{
			// Audio and video are opened with CLEAR_TOP and a wildcard subtype, so the player
			// picks the format. Only "mp3", "MP3" and "m4a" reach this branch, so "Mp3" goes to
			// the JSON lookup instead.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			 
			intent.putExtra("oneshot", 0);  
			intent.putExtra("configchange", 0);  
			Uri uri = Uri.fromFile(new File(filePath));
			intent.setDataAndType(uri, "audio/*");
		}
		else if (type.equals("mp4") || type.equals("avi"))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("oneshot", 0);  
			intent.putExtra("configchange", 0);
			Uri uri = Uri.fromFile(new File(filePath));
			intent.setDataAndType(uri, "video/*");
		}
		else//pdf chm txt
		{
	        System.out.println(strJSONType);
			try {
				// getString throws JSONException for an extension with no entry, so unknown types
				// return "0" from the catch and never start an activity.
				JSONObject obj = new JSONObject(strJSONType);
				String strMime = obj.getString(type);
				if(strMime == null)
				{
					return FAILURE;
				}
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Only this lookup branch adds the NEW_TASK flag and the default category; the
				// html, audio and video branches do not.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(new File(filePath));
				intent.setDataAndType(uri, strMime);
			} catch (JSONException e) {
				e.printStackTrace();
				return FAILURE;
			}
		}
		// Every file type uses request code 6, so a result cannot tell which branch opened the
		// file.
		module.getActivity().startActivityForResult(intent, 6);
        return SUCCESS;
	}
	
	/**
	 * Vibration
	 * 
	 * @param time
	 * @return the open state
	 */
	private String vibrate(String time)
	{
		// The string is parsed as a duration in milliseconds. Non-numeric text throws
		// NumberFormatException, which is not caught here.
		Vibrator vib = (Vibrator)module.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(Integer.parseInt(time));
		return SUCCESS;
	}
	
	/**
	 * Saves pictures to the album. 
	 * 
	 * @param args		The file paths.
	 * @returns			The saved file path. 
	 */
    private String saveImgToGallery(String args)
    {
    	try
		{
    		String filepath = args;
    		String fileName = "";
            // Decodes the file into a bitmap and inserts it as a new MediaStore image with an
            // empty title. The new row's DATA column is then queried to find where the system
            // stored it.
            Bitmap image = BitmapFactory.decodeFile(filepath);
            String url     = MediaStore.Images.Media.insertImage(module.getActivity().getContentResolver(), image, fileName, "");
            Uri uri = Uri.parse(url);
            String[] proj = { MediaStore.Images.Media.DATA };
            ContentResolver crp = module.getActivity().getContentResolver();
            String tempPath = "";
			try {
				// Query failures are caught separately so that an image that was already saved
				// still returns. tempPath then stays "", and the caller gets an empty string
				// instead of a path.
				Cursor cursor = crp.query(uri, proj, null, null, null);
				cursor.moveToFirst();
				
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	
	             //根据列的索引获得文件的路径
	            tempPath = cursor.getString(column_index); 
	            cursor.close();
	            System.out.println("saveImgToGallery.......:tempPath:" + tempPath);
	            
	            			 //update picture  
	            module.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.parse("file://" + tempPath)));  
			} catch (Exception e) {
				e.printStackTrace();
			}
            System.out.println("saveImgToGallery.......:uriPath:" + uri);
            		
            // A second scan request covers the whole external storage root, whatever the inner
            // query found.
            module.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            		
            System.out.println("saveImgToGallery.......:保存成功");
            return tempPath;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("saveImgToGallery.......:保存失败");
			return FAILURE;
		}	
    }
    
    /**
     * Saves videos to the album. 
     * 
     * @param url		The file path.
     * @returns			The inserted content URI. 
     */
    public String saveVideoToGallery(String url)
    {
        // Only inserts a MediaStore row describing the existing file; nothing is copied. The
        // returned text is the new content URI.
        File file = new File(url);
        ContentResolver contentResolver = module.getContext().getContentResolver();
        //Save video;
        ContentValues contentValues = getVideoContentValues(module.getContext(), file, System.currentTimeMillis());
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        return uri.toString();
    }
    
    /**
     * Gets the content of videos. 
     * 
     * @param context
     * @param file
     * @param time
     * @returns
     */
    public ContentValues getVideoContentValues(Context context, File file, long time) 
    {
        // Title and display name are both the file name, the MIME type is always "video/3gp"
        // whatever the extension, and one timestamp fills the taken, modified and added columns.
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", file.getName());
        contentValues.put("_display_name", file.getName());
        contentValues.put("mime_type", "video/3gp");
        contentValues.put("datetaken", time);
        contentValues.put("date_modified", time);
        contentValues.put("date_added", time);
        contentValues.put("_data", file.getAbsolutePath());
        contentValues.put("_size", file.length());
        return contentValues;
    }
    
    /**
     * Runs the action on the UI thread.
     * 
     */
    private static void runAction(Runnable action) {
    	// Posts the action to the activity's main-thread queue and returns without waiting for it
    	// to run.
    	module.getActivity().runOnUiThread(action);
    }
	/**
	 * Copies a file.
	 * 
	 * @param strPath
	 * @param strDestfile
	 * @return Whether the copy succeeded.
	 */
	public static boolean copyFile(String strPath, String strDestfile)
	{
		boolean resault=false;
	    try 
	    {  
	    	// Both streams are opened before copying, so a missing source or a destination that
	    	// cannot be created throws here and the method returns false. An existing destination
	    	// file is overwritten.
	    	FileInputStream fsIn = new FileInputStream(strPath); 
	    	FileOutputStream fsOut = new FileOutputStream(strDestfile);
	    	
	        FileChannel in = fsIn.getChannel();   
	        FileChannel out = fsOut.getChannel();    
	        
	        // Copies from position 0 for the full source size in a single channel call.
	        in.transferTo(0, in.size(),out);   
	        
	        fsIn.close();   
	        fsOut.close();
	        in.close();
	        out.close();
	        resault=true;
	    }
	    catch (Exception e)
	    {  
	    	System.out.println(e);
	    	resault = false;
	    }  
	    return resault;
	}
	
	/**
	 * Installs an APK file.
	 * 
	 * @param strFilePath
	 * @return Whether the installer was started.
	 */
	private String installApk(String strFilePath)
	{
		String ret = FAILURE;
		System.out.println("准备安装.......");
		try
		{
			File f = new File(strFilePath);
			// A missing file returns "0" without starting anything. Otherwise the package
			// installer is opened on a file URI with the APK MIME type, using startActivity, so no
			// request code is involved.
			if (!f.exists()) 
			{
				System.out.println("文件不存在.......");
				return FAILURE;
			}
			System.out.println("开始安装.......");
			Intent x = new Intent(Intent.ACTION_VIEW);
			x.setDataAndType(Uri.fromFile(new File(strFilePath)), "application/vnd.android.package-archive");
			module.getActivity().startActivity(x);
			ret = SUCCESS;
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		return ret;
	}
	
	/**
	 * Gets the external path. 
	 * 
	 * @param args
	 * @return The external path of string 
	 */
	private String getExternalPath(String args)
	{
		try
		{
			// Returns the hhwyCatch folder with a trailing slash when storage is mounted, and ""
			// otherwise. playVideo and opendoc compare paths against this prefix so that files
			// already in the folder are left in place.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
			{
				String copyPath = Environment.getExternalStorageDirectory().getPath() + "/hhwyCatch/";
				return copyPath;
			}
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		return "";
	}
	
	/**
	 * Gets the version information of the APP.
	 * 
	 * @param args
	 * @return The version of APP.
	 */
	private String getVersion(String args)
	{
		System.out.println("getVersion :" + "");
		PackageManager mPackageManager = null;
		try
		{
			mPackageManager = module.getActivity().getPackageManager();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        String packNames = module.getActivity().getPackageName();
        System.out.println("getVersion packageName:" + packNames);
        // Stays null when the package manager does not know this package name, and the method then
        // returns "".
        PackageInfo packageInfo = null;
        try 
        {
                packageInfo = module.getActivity().getPackageManager().getPackageInfo(packNames,0);
        }
        catch (PackageManager.NameNotFoundException e) 
        {
                e.printStackTrace();
        }  
    String versionName = "";
    if (packageInfo != null)
    {
	    // versionCode is only logged; only versionName is returned.
	    int versionCode = packageInfo.versionCode;  
	            versionName = packageInfo.versionName;
	            System.out.println("versionCode=" + versionCode + "\n" + "versionName=" + versionName);
    }
		return versionName;
	}
	
	/**
	 * Checks whether a package is installed.
	 * 
	 * @param str	The package name.
	 * @return "true" if installed, otherwise "false".
	 */
	private String isInstalledApp(String str)
	{
		PackageInfo packageInfo;
        try {
        	// Queries the package by name with no flags, so any package the package manager can
        	// see counts as installed. The answer is returned as text to fit the string result.
        	packageInfo = module.getContext().getPackageManager().getPackageInfo(str, 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null)
        {
        	return "false";
        }
		return "true";
	}
	
	/**
	 * Moves the task containing this activity to the back of the activity stack. 
	 * 
	 * @param limit
	 * @return Whether the task was moved. 
	 */
	private String moveToBack(String limit)
	{
		// Passes true only for the exact text "true", which lets the task move even when this
		// activity is not the task root. The boolean result comes back as "true" or "false".
		return module.getActivity().moveTaskToBack("true".equals(limit)) + "";
	}
	
	/**
	 * Gets device ID. 
	 * 
	 * @param args
	 * @return The device ID. 
	 */
	private String deviceId(String args)
	{
		TelephonyManager telephonyManager = (TelephonyManager) module.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Joins the telephony device ID and the secure Android ID with a hyphen; a null part
		// appears as the text "null".
		String deviceId = telephonyManager.getDeviceId();
		String androidId = android.provider.Settings.Secure.getString(module.getActivity().getContentResolver(), 
                android.provider.Settings.Secure.ANDROID_ID);
		return deviceId + "-" + androidId;
	}
	
	/**
	 * Gets the mobile phone information. 
	 * 
	 * @param args
	 * @return The mobile phone information. 
	 */
    private String getMobileInfo(String args)
    {
        // Fields are added in order. If one step throws, the catch keeps the fields already added,
        // so a partial JSON object is returned rather than "0".
        JSONObject obj = new JSONObject();
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) module.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String model = Build.MODEL;
            System.out.println("model -------------------------------:"+model);
            obj.put("model", model);
            String systemVision = Build.VERSION.RELEASE;
            System.out.println("systemVision -------------------------------:"+systemVision);
            obj.put("systemVersion", systemVision);
            String androidSDKVision = Build.VERSION.SDK;
            System.out.println("sdkVision -------------------------------:"+androidSDKVision);
            obj.put("androidSdkVision", androidSDKVision);
            Point pe = new Point();
            // Width and height are the default display's size in pixels and are sent as
            // "scaleWidth" and "scaleHeight".
            int screenSizeX = module.getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int screenSizeY = module.getActivity().getWindowManager().getDefaultDisplay().getHeight();	
            
            System.out.println("the screen real size is " +pe.toString());
            System.out.println("the screen real size is+++: " + pe.x + pe.y + screenSizeX);
            obj.put("scaleWidth", screenSizeX);
            obj.put("scaleHeight", screenSizeY);
            String carrierName = telephonyManager.getSimOperatorName();
            System.out.println("carrierName -------------------------------:"+carrierName);
            obj.put("carrierName", carrierName);
            obj.put("batteryLevel", batteryLevel);
            // Memory and disk sizes go through formatFileSize with the whole-number format. For
            // example, 2097152000 bytes divided by 1073741824 is about 1.95, which prints as
            // "2GB".
            String memorySize = formatFileSize(getTotalMemorySize(module.getContext()), true);
            obj.put("memorySize", memorySize);
            String availableMemorySize = formatFileSize(getAvailableMemory(module.getContext()), true);    
            obj.put("availableMemorySize", availableMemorySize);
            String diskSize = formatFileSize(getTotalInternalMemorySize(), true);
            obj.put("diskSize", diskSize);
            String availableDiskSize = formatFileSize(getAvailableInternalMemorySize(), true);
            obj.put("availableDiskSize", availableDiskSize);
            obj.put("userPhoneName", "");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("obj.toString() -------------------------------:"+obj.toString());
        return obj.toString();
    }
	
    public static boolean externalMemoryAvailable() {  
        String sdFile;
    	// Counts as available only when storage is mounted and its path is exactly
    	// "/storage/sdcard0". Any other mount path gives false, and the external size helpers then
    	// return 0.
    	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  //judge is exist
        if (sdCardExist)
        {  
            sdFile = Environment.getExternalStorageDirectory().getPath();
            System.out.println("sdFile  :" + sdFile);
            if (sdFile.equals("/storage/sdcard0"))
            {
            	sdCardExist = true;
            }
            else
            {
            	sdCardExist = false;
            }
        }
        return sdCardExist;
    }
    
    public static long getAvailableInternalMemorySize() {  
        File path = Environment.getDataDirectory();  
        StatFs stat = new StatFs(path.getPath());  
        // Size is block count times block size, both held as long so the product does not overflow
        // an int. For example, 1,000,000 available blocks of 4096 bytes give 4,096,000,000 bytes.
        long blockSize = stat.getBlockSize();  
        long availableBlocks = stat.getAvailableBlocks();  
        System.out.println("getAvailableInternalMemorySize :" + blockSize * availableBlocks);
        return availableBlocks * blockSize;  
    }  
  
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();  
        StatFs stat = new StatFs(path.getPath());  
        long blockSize = stat.getBlockSize();  
        long totalBlocks = stat.getBlockCount();  
        System.out.println("getTotalInternalMemorySize :" + blockSize * totalBlocks);
        return totalBlocks * blockSize;    
    }
      
    public static long getAvailableExternalMemorySize() {  
        if (externalMemoryAvailable()) {  
            File path = Environment.getExternalStorageDirectory();  
            StatFs stat = new StatFs(path.getPath());  
            long blockSize = stat.getBlockSize();  
            long availableBlocks = stat.getAvailableBlocks();  
            System.out.println("getAvailableExternalMemorySize :" + blockSize * availableBlocks);
            return availableBlocks * blockSize;  
        } else {  
            return 0;  
        }  
    }  
      
    public static long getTotalExternalMemorySize() {  
        if (externalMemoryAvailable()) {  
            File path = Environment.getExternalStorageDirectory();  
            StatFs stat = new StatFs(path.getPath());  
            long blockSize = stat.getBlockSize();  
            long totalBlocks = stat.getBlockCount();  
            System.out.println("getTotalExternalMemorySize :" + blockSize * totalBlocks);
            return totalBlocks * blockSize;  
        } else {  
            return 0;  
        }
    }
    
    public static long getTotalMemorySize(Context context )
    {
        // Reads only the first line of /proc/meminfo and expects it to contain "MemTotal:". All
        // non-digits are stripped and the kilobyte figure is multiplied by 1024, so "MemTotal:
        // 2048000 kB" gives 2097152000 bytes.
        String dir = "/proc/meminfo";
        try
        {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memoryLine = br.readLine();
            // If the first line lacks "MemTotal:", indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which the IOException catch below does not handle.
            String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:")); 
            br.close();
            System.out.println("getTotalMemorySize :" + Integer.parseInt(subMemoryLine.replaceAll("\\D+",""))*1024l);
            return Integer.parseInt(subMemoryLine.replaceAll("\\D+",""))*1024l;
        }
        catch (IOException e)
        {
            // Only a read failure returns 0.
            e.printStackTrace();
            return 0;
        }
    }
    
    public static long getAvailableMemory(Context context ) 
    {
        // availMem is the system-wide available RAM in bytes as reported by ActivityManager, not
        // this app's share of it.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
        am.getMemoryInfo(mi);  
        System.out.println("getAvailableMemory :" + mi.availMem);
        return mi.availMem;
    }
    
    /**
     * Picks the largest unit that keeps the value below 1024 and divides by that power of 1024.
     * For example, 1536 gives "2KB" with the integer format (1.5 rounds half-even to 2) and
     * "1.5KB" with the decimal one; zero fails the first test and prints "0KB".
     */
    public static String formatFileSize(long fileS, boolean isInteger) {
        DecimalFormat df = null;
        if (isInteger)  df = fileIntegerFormat;
        else df = fileDecimalFormat;
        String fileSizeString = "";
        if (fileS < 1024 && fileS >0)
            fileSizeString = df.format((double) fileS) + "B";
        else if  (fileS < 1024 * 1024)
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        else if (fileS < 1024 * 1024 * 1024)
            fileSizeString = df.format((double) fileS / (1024 * 1024)) + "MB";
        else
            fileSizeString = df.format((double) fileS / (1024 * 1024 * 1024)) + "GB";
        return fileSizeString;
    }
    
    /**
     * An inner class, so its callback can write the outer static newOrientation; each reported
     * angle overwrites the previous one.
     */
    class SreenOrientationListener extends OrientationEventListener
    {

        public SreenOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orient)
        {
        	// orient is 0 to 359 degrees, or -1 (ORIENTATION_UNKNOWN) when the device lies flat;
        	// both are stored unchanged.
        	newOrientation = orient;
        }
    }
    
    private native void runQml(String name, String data, long m_indicator);
}
