package com.meltalio.birdsoundsringtonesfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltalio.birdsoundsringtonesfree.adapter.DownloadedRingtoneAdapter;
import com.meltalio.birdsoundsringtonesfree.data.Ringtone;
import com.meltalio.birdsoundsringtonesfree.data.RingtoneViewModel;
import com.meltalio.birdsoundsringtonesfree.utils.MediaPlayerReceiver;

import java.util.List;

/**
 * Lets the user pick a downloaded ringtone for a home-screen widget being placed. The screen reads
 * the widget id from the launching intent and first records a cancelled result. It then fills a
 * list from the view model's downloaded ringtones. On a pick it switches the result to OK when the
 * ringtone has a location. Either way it sends the widget a layout whose play/pause button
 * broadcasts a play action, with that location, to MediaPlayerReceiver, and closes.
 */
public final class ConfigureWidgetActivity extends androidx.appcompat.app.AppCompatActivity {
    private DownloadedRingtoneAdapter adapter;
    private RecyclerView ringtoneList;
    private Intent resultIntent;
    private RingtoneViewModel viewModel;
    private final String TAG = "ConfigureWidget";
    private int appWidgetId = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_configure_widget);
        Intent intent = getIntent();
        // Falls back to 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, when there is no
        // intent or no id extra.
        this.appWidgetId = intent != null ? intent.getIntExtra("appWidgetId", 0) : 0;
        this.resultIntent = new Intent();
        this.resultIntent.putExtra("appWidgetId", this.appWidgetId);
        // The cancelled result stays in place if the screen is left without a pick, and the host
        // treats the widget as not configured.
        setResult(RESULT_CANCELED, this.resultIntent);
        this.ringtoneList = findViewById(R.id.list_ringtones);
        this.viewModel = new ViewModelProvider(this).get(RingtoneViewModel.class);
        if (viewModel != null) {
            LiveData downloadedRingtones = viewModel.getDownloadedRingtones();
            if (downloadedRingtones != null) {
                // The observer is added before the adapter exists. LiveData delivers values only
                // once the activity is started, and by then the adapter below has been assigned;
                // the null check still skips updates while it is null.
                downloadedRingtones.observe(this, new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        onChanged((List) o);
                    }

                    public final void onChanged(List<Ringtone> list) {
                        if (adapter != null) {
                            adapter.setRingtones(list);
                        }
                    }
                });
            }
        }
        if (ringtoneList != null) {
            ringtoneList.setLayoutManager(new LinearLayoutManager(this));
        }
        this.adapter = new DownloadedRingtoneAdapter(new DownloadedRingtoneAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // With no adapter this yields null, and the intent below then carries a null
                // ringtone extra.
                Ringtone ringtone = adapter != null ? adapter.getRingtone(position) : null;
                // Only a ringtone with a non-empty location switches the result to OK. The
                // widget is updated and the screen closed either way.
                if (ringtone != null && (!kotlin.jvm.internal.Intrinsics.areEqual(ringtone.getLocationFilesystem(), "")) && Uri.parse(ringtone.getLocationFilesystem()) != null) {
                    setResult(RESULT_OK, resultIntent);
                }
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                Intent playIntent = new Intent(ConfigureWidgetActivity.this, MediaPlayerReceiver.class);
                playIntent.putExtra("appWidgetId", appWidgetId);
                playIntent.putExtra("extraRingtoneUri", ringtone != null ? ringtone.getLocationFilesystem() : null);
                Log.d(TAG, "MediaPlayerReceiver.EXTRA_RINGTONE_URI is " + (ringtone != null ? ringtone.getLocationFilesystem() : null));
                playIntent.setAction("actionPlay");
                // Using the widget id as request code keeps one pending intent per widget.
                // FLAG_UPDATE_CURRENT replaces the extras of a matching one, so picking again for
                // the same widget points its button at the new ringtone.
                PendingIntent broadcast = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_widget);
                remoteViews.setOnClickPendingIntent(R.id.btn_play_pause, broadcast);
                if (appWidgetManager != null) {
                    // updateAppWidget replaces the widget's whole view with this layout, so only
                    // the button's click action is set on it.
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
                finish();
            }
        });
        if (ringtoneList != null) {
            ringtoneList.setAdapter(adapter);
        }
    }
}
