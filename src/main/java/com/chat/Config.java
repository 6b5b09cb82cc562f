/*
 * Evaluates a space-separated list of "key operator value" triples against Settings.System and
 * returns true if any triple holds.
 */
package com.chat;

import android.content.Context;
import android.provider.Settings;

public class Config {
    Context context;
    public Config(Context context){
        this.context = context;
    }
    public boolean Config(String s){
        String[] conditions = s.split(" ");
        boolean result = false;
        // Leftover tokens short of a full triple are ignored, and an empty string yields false.
        for(int i=0;i+2<conditions.length;i+=3){
            String c1 = conditions[i];
            String c2 = conditions[i+1];
            String c3 = conditions[i+2];
            String v1 = Settings.System.getString(context.getContentResolver(), c1);
            // A missing setting counts as "0"; for example "screen_brightness + 100" is true when
            // the setting reads 150, and "+" or "-" on a non-number throws NumberFormatException.
            if(v1 == null) v1 = "0";
            if(c2.equals("+")){
                if(Double.parseDouble(v1) > Double.parseDouble(c3)){
                    result = true;
                }
            }
            if(c2.equals("-")){
                if(Double.parseDouble(v1) < Double.parseDouble(c3)){
                    result = true;
                }
            }

            if(c2.equals("=")){
                if(v1.equals(c3)){
                    result = true;
                }
            }

        }
        return result;
    }
}
