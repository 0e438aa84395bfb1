/*
 * A home-screen widget that shows one image for each connection state and opens MainActivity when
 * tapped. Other code calls updateWidget to push a state to every placed instance of this widget.
 * The system calls onUpdate, which resets each instance to INIT.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class Cwidget extends AppWidgetProvider
{
	/**
	 * INIT and DISCONNECTED use the same disconnected image. CAPTIVE shows the login image.
	 */
	enum state{INIT,CONNECTED,DISCONNECTED,CAPTIVE};

    /**
     * A new RemoteViews object is built on each call, so the tap handler has to be attached again
     * together with the image.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId,state enumState )
	{
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cwidget);

		if( enumState == state.INIT || enumState == state.DISCONNECTED )
		{
			views.setImageViewResource(R.id.widget_image,R.drawable.widget_disconnected);
		}
		else if( enumState == state.CONNECTED )
		{
			views.setImageViewResource(R.id.widget_image,R.drawable.widget_connected);
		}
		else if( enumState == state.CAPTIVE )
		{
			views.setImageViewResource(R.id.widget_image,R.drawable.widget_login);
		}


		Intent i = new Intent( context,MainActivity.class);
		// Request code 0 and flags 0 are used, so every widget instance shares one PendingIntent
		// that opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,i,0);
		views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	public static void updateWidget(Context context, state enumState)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Only instances of this provider class are found. If none are placed, the array is empty
		// and nothing is updated.
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,Cwidget.class) );
		for (int appWidgetId : ids)
		{
			updateAppWidget(context, appWidgetManager, appWidgetId, enumState);
		}
	}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds)
		{
			// A refresh from the system shows the INIT (disconnected) image, whatever state
			// updateWidget pushed last.
			updateAppWidget(context, appWidgetManager, appWidgetId,state.INIT);
        }
    }

    @Override
    public void onEnabled(Context context)
	{
    }

    @Override
    public void onDisabled(Context context)
	{
    }
}
