/*
 * Service that draws a floating overlay showing the word's letters, with buttons to open the app,
 * close the overlay, reveal settings and toggle popups. onStartCommand builds the view once per
 * service instance from the word and hints sent by UnlockScreenReceiver, and onDestroy removes it.
 * The service shares the "Receiver" preferences with the receiver: OK writes "addHint" for
 * GetHintsAndResetIt, and the toggle writes the "enable" flag that onReceive checks. The letters
 * fill mDatas, which the inner adapter reads to populate a horizontal list.
 */
package com.evnofen.window;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WindowService extends Service {

    private static final String TAG = "FxService";

    /**
     * Root of the overlay; it is non-null only after createFloatView has added it to the window
     * manager.
     */
    LinearLayout mFloatLayout;

    WindowManager.LayoutParams wmParams;

    WindowManager mWindowManager;

    Button offButton;

    Button onButton;

    TextView stateText;

    /**
     * One single-character string per letter of the word; this is the adapter's backing list.
     */
    private List<String> mDatas = new ArrayList<>();

    /**
     * Stops a second overlay from being built if the service is started again while running; the
     * extras of later starts are ignored.
     */
    private boolean created =false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "oncreat");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null&&!created) {
            // The default of 1 applies only when the extra is missing; the receiver always sets
            // it.
            createFloatView(intent.getStringExtra("word"),intent.getIntExtra("hints",1));
            created=true;
        }
        // After a kill, START_STICKY may restart the service with a null intent; the check above
        // then leaves it without a view.
        return START_STICKY;
    }

    private void createFloatView(String word,int hints) {


        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        Log.i(TAG, "mWindowManager--->" + mWindowManager);
        // TYPE_SYSTEM_ALERT draws over other apps and needs the overlay permission;
        // FLAG_NOT_FOCUSABLE sends key input to the windows beneath.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LayoutInflater inflater = LayoutInflater.from(getApplication());
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);
        mWindowManager.addView(mFloatLayout, wmParams);
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        Button okButton = mFloatLayout.findViewById(R.id.float_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("jyk","click ok");
                SharedPreferences.Editor editor = getSharedPreferences("Receiver", MODE_PRIVATE).edit();
                // The captured hints stay in preferences until the app reads and zeroes them
                // through GetHintsAndResetIt.
                editor.putInt("addHint", hints);
                editor.commit();
                // curActivity is static, so it is null in a fresh process where no activity has
                // set it; the other branch then launches an explicit component instead.
                if(UnlockScreenReceiver.curActivity!=null){
                    Log.e("jyk","currentActivity is not null");
                    Intent intent = new Intent(WindowService.this,UnlockScreenReceiver.curActivity.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // stopSelf leads to onDestroy, which removes the overlay from the window
                    // manager.
                    stopSelf();
                }else{
                    Log.e("jyk","currentActivity is null");
                    Intent intent = new Intent();
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName("com.solrovio.word.twinkle.crush","com.evnofen.googleiab.AndroidAgent"));
                    intent.setAction("android.intent.action.VIEW");
                    startActivity(intent);
                    stopSelf();
                }
                Log.e("jyk","send message to unity!");
            }
        });
        Button closeButton = mFloatLayout.findViewById(R.id.float_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        stateText = mFloatLayout.findViewById(R.id.float_state);
        // Starting state: onButton shown, offButton hidden (set further down) and popups treated
        // as on.
        stateText.setText(" ON");
        offButton = mFloatLayout.findViewById(R.id.float_off);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons swap visibility so that only one shows at a time, and each
                // commits the "enable" flag that the receiver checks.
                offButton.setVisibility(View.GONE);
                onButton.setVisibility(View.VISIBLE);
                stateText.setText(" ON");
                SharedPreferences.Editor editor = getSharedPreferences("Receiver", MODE_PRIVATE).edit();
                editor.putBoolean("enable",true);
                editor.commit();
            }
        });
        onButton  = mFloatLayout.findViewById(R.id.float_on);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setVisibility(View.GONE);
                offButton.setVisibility(View.VISIBLE);
                stateText.setText("OFF");
                SharedPreferences.Editor editor = getSharedPreferences("Receiver", MODE_PRIVATE).edit();
                editor.putBoolean("enable",false);
                editor.commit();
            }
        });
        Button settingButton = mFloatLayout.findViewById(R.id.float_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping settings flips this panel between hidden and shown; it starts hidden.
                LinearLayout bottomBan = mFloatLayout.findViewById(R.id.bottom_ban);

                if(bottomBan.getVisibility()==View.GONE){
                    bottomBan.setVisibility(View.VISIBLE);
                }else{
                    bottomBan.setVisibility(View.GONE);
                }
            }
        });
        LinearLayout bottomBan = mFloatLayout.findViewById(R.id.bottom_ban);
        bottomBan.setVisibility(View.GONE);
        offButton.setVisibility(View.GONE);

        mDatas.clear();
        String content="";
        // Example: "cat" gives mDatas [c, a, t] and content "c,a,t"; an empty word leaves both
        // empty.
        for(int i=0;i<word.length();i++){
            mDatas.add(""+word.charAt(i));
            content+=word.charAt(i);
            if(i!=word.length()-1)
                content+=",";
        }

        TextView content_text = mFloatLayout.findViewById(R.id.float_content);
        // content fills the format argument of the ads string resource.
        content_text.setText(String.format(getString(R.string.ads),content));
        RecyclerView mRecyclerView = mFloatLayout.findViewById(R.id.float_listview);

        mRecyclerView.setAdapter(new RecyclerViewAdapter());

        //设置布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        //设置为水平布局
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Horizontal, so the letters line up in one row.
        mRecyclerView.setLayoutManager(linearLayoutManager);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where the service stops before createFloatView has run.
        if (mFloatLayout != null) {
            mWindowManager.removeView(mFloatLayout);
        }
    }

    /**
     * Reads mDatas directly and is never notified of changes, so the list must be filled before
     * the adapter is attached, as createFloatView does.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(WindowService.this).
                    inflate(R.layout.item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Each row shows the one-character string at this index of mDatas.
            holder.tv.setText(mDatas.get(position));
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tv;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv = itemView.findViewById(R.id.word_text);
            }
        }


    }
}
