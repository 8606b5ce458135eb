package fm.fmsysapi;

import android.app.Activity;
import android.content.Intent;

import fm.fileselector.FileSelectorActivity;
import fm.fileselector.config.FileConfig;

import java.util.ArrayList;

/**
 *Class to open a system file selector
 */
public final class FmFileTools {
    private static final int REQUEST_CODE_CHOOSE_File = 5000;
    private static long indicator;

    private void initWithLong(long indicate){
        indicator = indicate;
    }
    /**
     * The call is ignored unless the result is OK, the request code matches the one openChoseFile
     * used, and the intent is present.
     */
    public static void ActivityResult(int requestCode, int resultCode, Intent results) {
        if (results != null && resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_File) {
            ArrayList<String> list = results.getStringArrayListExtra("result");
            runQml("chosedFile", ArrToStr(list), indicator);
        }
    }


    private static String ArrToStr(ArrayList<String> list){
        StringBuilder stringBuilder = new StringBuilder();
        for(String s:list){
            stringBuilder.append("file://").append(s).append(",");
        }
        stringBuilder.deleteCharAt(stringBuilder.length()-1);
        return stringBuilder.toString();
    }

    /**
     * The chosen files arrive later through ActivityResult, so this method returns an empty string
     * at once.
     */
    private String openChoseFile(String message){
        Intent intent = new Intent(module.getActivity(), FileSelectorActivity.class);
        // default configuration
        FileConfig fileConfig = new FileConfig();
        // configuration
        fileConfig.filter = message.split(",");  // files filter
        intent.putExtra("fileConfig", fileConfig);
        // open the file selector
        module.getActivity().startActivityForResult(intent, REQUEST_CODE_CHOOSE_File);
        return "";
}
    private static native void runQml(String payload,String value,long indicator);
}
