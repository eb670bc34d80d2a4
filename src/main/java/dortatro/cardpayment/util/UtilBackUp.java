/*
 * Backup agent that registers one SharedPreferencesBackupHelper for the named preferences file
 * under a fixed key, so backup and restore cover those preferences; if setup throws, the error is
 * only logged and no helper is registered.
 */
package dortatro.cardpayment.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class UtilBackUp extends BackupAgentHelper
{
    // Context.getPackageName() + "_preferences"
    static final String PREFS = "dortatro.android.creditcardpayment_preferences";
    static final String PREFS_BACKUP_KEY = "myprefs_key"; // 식별을 위한 키값


    @Override
    public void onCreate() {
        try {
            SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
            addHelper(PREFS_BACKUP_KEY, helper);
        } catch (Exception e) {
            Log.e("dortatro.cardpayment.BackUpUtil", "백업 유틸이 생성되지 못하였습니다.");
        }
    }
}
