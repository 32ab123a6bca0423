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

import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter2;
import com.meltalio.birdsoundsringtonesfree.data.Ringtone;
import com.meltalio.birdsoundsringtonesfree.data.RingtoneViewModel;
import com.meltalio.birdsoundsringtonesfree.utils.MediaPlayerReceiver;

import java.util.List;

/**
 * Configuration screen for a widget: picking a ringtone binds the widget's play button to it and
 * closes the screen.
 */
public final class ConfigureWidgetActivity extends androidx.appcompat.app.AppCompatActivity {
    private RingtoneAdapter2 adapter;
    private RecyclerView ringtoneList;
    private Intent resultIntent;
    private RingtoneViewModel viewModel;
    private final String TAG = "ConfigureWidget";
    private int appWidgetId = 0;

    public static final RingtoneAdapter2 access$getAdapter$p(ConfigureWidgetActivity configureWidgetActivity) {
        return configureWidgetActivity.adapter;
    }

    public static final int access$getAppWidgetId$p(ConfigureWidgetActivity configureWidgetActivity) {
        return configureWidgetActivity.appWidgetId;
    }

    public static final Intent access$getResultIntent$p(ConfigureWidgetActivity configureWidgetActivity) {
        return configureWidgetActivity.resultIntent;
    }

    public final String getTAG() {
        return this.TAG;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_configure_widget);
        Intent intent = getIntent();
        // Stays 0 when the launching intent carries no widget id.
        this.appWidgetId = intent != null ? intent.getIntExtra("appWidgetId", 0) : 0;
        Intent intent2 = new Intent();
        this.resultIntent = intent2;
        if (intent2 != null) {
            intent2.putExtra("appWidgetId", this.appWidgetId);
        }
        // 0 is the cancelled result code. It stays in place if the screen is left without a pick,
        // and the host treats the widget as not configured.
        setResult(0, this.resultIntent);
        this.ringtoneList = (RecyclerView) findViewById(R.id.list_ringtones);
        RingtoneViewModel ringtoneViewModel = new ViewModelProvider(this).get(RingtoneViewModel.class);
        this.viewModel = ringtoneViewModel;
        if (ringtoneViewModel != null) {
            LiveData downloadedRingtones = ringtoneViewModel.getDownloadedRingtones();
            if (downloadedRingtones != null) {
                // LiveData delivers only once the activity is started, after onCreate has assigned
                // the adapter. The null check covers an adapter that is not yet set.
                downloadedRingtones.observe(this, new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        onChanged((List) o);
                    }

                    public final void onChanged(List<Ringtone> list) {
                        RingtoneAdapter2 access$getAdapter$p = ConfigureWidgetActivity.access$getAdapter$p(ConfigureWidgetActivity.this);
                        if (access$getAdapter$p != null) {
                            access$getAdapter$p.setRingtones(list);
                        }
                    }
                });
            }
        }
        RecyclerView recyclerView = this.ringtoneList;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        RingtoneAdapter2 ringtoneAdapter2 = new RingtoneAdapter2(new RingtoneAdapter2.ItemClickListener() {
            @Override
            public void onItemClick(int i) {
                RingtoneAdapter2 access$getAdapter$p = ConfigureWidgetActivity.access$getAdapter$p(ConfigureWidgetActivity.this);
                Ringtone ringtone2 = access$getAdapter$p != null ? access$getAdapter$p.getRingtone(i) : null;
                // Only a ringtone with a non-empty location switches the result to OK (-1). The
                // widget is updated and the screen closed either way.
                if (ringtone2 != null && (!kotlin.jvm.internal.Intrinsics.areEqual(ringtone2.getLocationFilesystem(), "")) && Uri.parse(ringtone2.getLocationFilesystem()) != null) {
                    ConfigureWidgetActivity configureWidgetActivity = ConfigureWidgetActivity.this;
                    configureWidgetActivity.setResult(-1, ConfigureWidgetActivity.access$getResultIntent$p(configureWidgetActivity));
                }
                AppWidgetManager instance = AppWidgetManager.getInstance(ConfigureWidgetActivity.this.getApplicationContext());
                Intent intent3 = new Intent(ConfigureWidgetActivity.this, MediaPlayerReceiver.class);
                intent3.putExtra("appWidgetId", ConfigureWidgetActivity.access$getAppWidgetId$p(ConfigureWidgetActivity.this));
                intent3.putExtra("extraRingtoneUri", ringtone2 != null ? ringtone2.getLocationFilesystem() : null);
                String tag = ConfigureWidgetActivity.this.getTAG();
                Log.d(tag, "MediaPlayerReceiver.EXTRA_RINGTONE_URI is " + (ringtone2 != null ? ringtone2.getLocationFilesystem() : null));
                intent3.setAction("actionPlay");
                // Using the widget id as the request code keeps each widget's broadcast separate
                // from other widgets'.
                PendingIntent broadcast = PendingIntent.getBroadcast(ConfigureWidgetActivity.this.getApplicationContext(), ConfigureWidgetActivity.access$getAppWidgetId$p(ConfigureWidgetActivity.this), intent3, 268435456);
                RemoteViews remoteViews = new RemoteViews(ConfigureWidgetActivity.this.getPackageName(), R.layout.layout_widget);
                remoteViews.setOnClickPendingIntent(R.id.btn_play_pause, broadcast);
                if (instance != null) {
                    instance.updateAppWidget(ConfigureWidgetActivity.access$getAppWidgetId$p(ConfigureWidgetActivity.this), remoteViews);
                }
                ConfigureWidgetActivity.this.finish();
            }
        });
        this.adapter = ringtoneAdapter2;
        RecyclerView recyclerView2 = this.ringtoneList;
        if (recyclerView2 != null) {
            recyclerView2.setAdapter(ringtoneAdapter2);
        }
    }
}
