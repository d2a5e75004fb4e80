/*
 * Passes a context, source string and WXAPPID on to b.c, doing nothing when the context is null;
 * refreshAd ignores its arguments.
 */
package ixdeza.exa;

import android.content.Context;

import com.oooooOoooo00.b;

public class OSModuleManager {
    private static final String REPORT_MODULE	= "UniHManager";
    public static void refreshAd(Context mContext, int cMode, int eMode)
    {

    }
    public static void QualityInit(Context context,String source,String WXAPPID) 
    {
    	if (context == null) {
			return;
		}
    	b.c(context, source, WXAPPID);
    }


}
