/*
 * Callback that receives network connectivity broadcasts with their context.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

public interface ConnectivityListener {

	public void onChange(Context context, Intent intent);

}
