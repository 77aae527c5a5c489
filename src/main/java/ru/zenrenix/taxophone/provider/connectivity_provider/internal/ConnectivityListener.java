/*
 * Listens for system broadcasts and, on a connectivity change, sorts the active network into 0
 * (none or other), 1 (Wi-Fi) or 2 (mobile), then updates the ConnectivityProvider online flag and
 * pushes a localized status message. Every offline broadcast is reported, but a reconnect is
 * reported only once.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;

public class ConnectivityListener extends BroadcastReceiver
{
	/**
	 * Возвращает тип текущего активного соединения
	 * @param context контекст приложения
	 */
	private int getConnectionType(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = connectivityManager.getActiveNetworkInfo();

		if(network_info != null)
		{
			// Only Wi-Fi and mobile count as connected, so any other active network type is
			// treated like no network and yields 0.
			switch(network_info.getType())
			{
				case ConnectivityManager.TYPE_WIFI:
					return 1;
				case ConnectivityManager.TYPE_MOBILE:
					return 2;
				default:
					break;
			}

			return 0;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int connection_type = getConnectionType(context);

		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			String message;

			if(connection_type == 0)
			{
				message = TaxophoneApplication.getAppContext().getString(R.string.error_not_connected);
				ConnectivityProvider.getInstance().setOffline();
			}
			else
			{
                // Further connect broadcasts while the provider is already online return here, so
                // the restored message appears only on the offline-to-online change.
                if (ConnectivityProvider.getInstance().isOnline())
                    return;
				ConnectivityProvider.getInstance().setOnline();
                message = TaxophoneApplication.getAppContext().getString(R.string.error_connection_restored);
			}

			PushManager.getInstance().showMessage("networkState", message);
		}
	}
}
