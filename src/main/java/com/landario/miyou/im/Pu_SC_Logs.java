/*
 * Shows the stored chat history with one contact as a paged list, with 30 messages fetched from
 * MsgService per page. Each page is appended to itemList, and itemList is then flattened by
 * getData into mData. ListAdapter draws mData, turning emoticon codes into images. Tapping a
 * voice-record row starts a worker thread that checks the file name and downloads the file when it
 * came from the other party. The worker then posts to handler, which plays the file with
 * MediaPlayer under a progress dialog. The worker and handler share progressDialog and
 * toastContent, and both guard them with the handler's monitor.
 */
package com.landario.miyou.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.view.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pu_SC_Logs extends BaseActivity {

    private ListView listView;
    private ListAdapter adapter;
    private View footLoadingView;
    private TextView titleView;

    private MsgService msgService;
    /**
     * One map per entry of itemList, in the same order, so a list position indexes both; it is
     * always rebuilt whole by getData, never edited in place.
     */
    private List<Map<String, Object>> mData;
    private String userPhone;
    private List<Msg> itemList;
    /**
     * Maps each emoticon code, used as a regex, to the drawable resource id that replaces it in
     * message text.
     */
    private Map<String, Integer> imgsMap;
    /**
     * 1-based page number; getMsgList derives its row offset from it.
     */
    private int page;
    /**
     * Written by both the worker thread and handler; each change happens inside a block
     * synchronized on handler.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the worker before it sends what=0; handler shows it once and resets it to null.
     */
    private String toastContent;

    private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {

        public void onClick(final View v) {
            // Incremented before querying, so the first click moves from page 1 to page 2 and asks
            // for rows starting at 30.
            page += 1;
            final List<Msg> temp = getMsgList();
            if (temp.size() == 0) {
                showToast("没有了", Toast.LENGTH_SHORT);
            } else {
                // Appends rather than replaces, then rebuilds mData from the whole itemList so
                // positions stay aligned with the adapter.
                itemList.addAll(temp);
                mData = getData();
                adapter.notifyDataSetChanged();
            }
        }
    };

    AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The footer is added after the rows and there is no header, so position indexes mData
            // directly.
            final Map<String, Object> map = mData.get(position);
            final Boolean isRecord = (Boolean) map.get("isRecord");
            // Only record rows react; text rows are ignored.
            if (isRecord) {
                // The local copy lets the finally block tell this loading dialog apart from any
                // dialog handler opens later.
                final ProgressDialog loading = progressDialog = ProgressDialog.show(Pu_SC_Logs.this, "", "正在加载.....", true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            final Message msg = new Message();
                            final String recordName = (String) map.get("sayContent");
                            // A name that would resolve outside the record directory is rejected
                            // before any download or playback; what 0 means a toast and what 2
                            // means play.
                            if (!isInRecordDir(recordName)) {
                                msg.what = 0;
                                toastContent = "文件不存在";
                            } else if (!(Boolean) map.get("isMe")) {
                                if (webDao.downloadRecord(recordName)) {
                                    msg.what = 2;
                                } else {
                                    msg.what = 0;
                                    toastContent = "录音下载失败";
                                }
                            } else {
                                msg.what = 2;
                            }

                            // Set for both outcomes, but handler reads it only for what 2.
                            msg.obj = recordName;
                            handler.sendMessage(msg);
                        } catch (final Exception e) {
                            Log.e(this.getClass().getName(), "Loading Record error");
                        } finally {
                            // Only the loading dialog: the handler may have opened the playing one.
                            synchronized (handler) {
                                if (progressDialog == loading && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        }

                    }
                }.start();
            }
        }
    };

    /**
     * Created while the activity is built, so it handles messages on the main thread, where
     * dialogs and playback may be touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Here this is the handler itself, which is the same monitor the worker's finally
            // block locks on, so the two never interleave their dialog changes.
            synchronized (this) {
                // Dismissed but not set to null; the worker's finally block then finds it not
                // showing and leaves the field alone.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                switch (msg.what) {
                case 0:
                    if (toastContent != null) {
                        showToast(toastContent, Toast.LENGTH_SHORT);
                        toastContent = null;
                    }
                    break;

                case 2:
                    MediaPlayer mediaPlayer = null;
                    try {
                        final String recordName = (String) msg.obj;
                        File file = new File("/sdcard/miyou/record/" + recordName);
                        // The name and the file are checked again because a reported download or a
                        // local record can still be missing on disk.
                        if (isInRecordDir(recordName) && file.exists()) {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource("/sdcard/miyou/record/" + recordName);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            // Replacing the field means the worker's saved loading reference no
                            // longer matches it, so the worker cannot close the playing dialog.
                            progressDialog = ProgressDialog.show(Pu_SC_Logs.this, "", "正在播放.....", true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
                            // On completion the player is released and whatever dialog the field
                            // then holds is closed.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.release();
                                    progressDialog.dismiss();
                                }
                            });

                        } else {
                            Toast.makeText(Pu_SC_Logs.this, "文件不存在", Toast.LENGTH_SHORT).show();
                        }
                    } catch (final Exception e) {
                        // A failure in setDataSource, prepare or start releases the partly built
                        // player and closes the current dialog.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(Pu_SC_Logs.this, "录音文件异常", Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list_view);
        listView = (ListView) findViewById(R.id.topic_list_list);
        titleView = (TextView) findViewById(R.id.topic_list_title);
        // Expects extras holding userPhone and userName.
        final Bundle bundle = getIntent().getExtras();
        userPhone = bundle.getString("userPhone");
        final String userName = bundle.getString("userName");
        titleView.setText("与 " + userName + " 聊天记录");

        msgService = new MsgService(this);
        imgsMap = cacheDao.getImgsMap();

        // page must be 1 before the first getMsgList call, and itemList must be filled before
        // getData reads it.
        page = 1;
        itemList = getMsgList();
        mData = getData();
        adapter = new ListAdapter(this);
        footLoadingView = LayoutInflater.from(this).inflate(R.layout.list_foot_next, null);
        footLoadingView.findViewById(R.id.list_foot_next_btn).setOnClickListener(btnNextOnClickListener);
        // The footer is added before setAdapter, which older ListView versions require. Passing
        // false makes the footer row itself not selectable, so only its button acts.
        listView.addFooterView(footLoadingView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(OnItemClick);
    }

    /**
     * Resolves both paths to canonical form, following ".." and symbolic links, then requires the
     * file to lie under the base plus a separator. "a.amr" passes; "../x" resolves outside the
     * base and fails, as does the base directory itself. Null, empty and IOException all give
     * false.
     */
    private static boolean isInRecordDir(final String recordName) {
        if (recordName == null || recordName.length() == 0) {
            return false;
        }
        try {
            final File base = new File("/sdcard/miyou/record/").getCanonicalFile();
            final File file = new File(base, recordName).getCanonicalFile();
            return file.getPath().startsWith(base.getPath() + File.separator);
        } catch (final IOException e) {
            return false;
        }
    }

    private List<Msg> getMsgList() {
        // With 30 rows per page, page 1 starts at row 0 and page 3 starts at row 60.
        final int pageSize = 30;
        final int startRow = (page - 1) * pageSize;
        return msgService.getScrollData(userPhone, startRow, pageSize);
    }

    private List<Map<String, Object>> getData() {
        final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Msg v : itemList) {
            final Map<String, Object> cell = new HashMap<String, Object>();
            cell.put("CHAT_FORM_NAME", v.getUserName()); //用户名称 
            cell.put("id", v.getId());
            // isMe is true only when the flag is exactly "1", and isRecord only when the type is
            // exactly "isRecord"; for records, sayContent holds the file name that the click
            // handler plays.
            cell.put("isMe", v.getIsMe().equals("1"));
            cell.put("isRecord", v.getType().equals("isRecord"));
            cell.put("sayContent", v.getMsgContent());
            cell.put("sayTime", v.getAddTime());
            cell.put("state", v.getState());
            cell.put("fileInfo", v.getFileInfo());
            list.add(cell);
        }
        return list;
    }

    /**
     * Reads mData through the activity on every call, so reassigning mData and calling
     * notifyDataSetChanged is enough to refresh the list.
     */
    public class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListAdapter(final Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return Pu_SC_Logs.this.mData.size();
        }

        @Override
        public Object getItem(final int position) {
            return Pu_SC_Logs.this.mData.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates the row and looks up its three TextViews only on first use; recycled rows
            // get them back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.say_view_item, null);
                holder.sayContent = (TextView) convertView.findViewById(R.id.say_view_item_content);
                holder.sayTime = (TextView) convertView.findViewById(R.id.say_view_item_time);
                holder.userName = (TextView) convertView.findViewById(R.id.say_view_item_username);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Map<String, Object> map = mData.get(position);

            // The leading space keeps the state label apart from the text before it.
            final String state = " " + Msg.msgStateMap.get((String) map.get("state"));
            final Boolean isRecord = (Boolean) map.get("isRecord");

            if (!isRecord) {
                final String content = (String) map.get("sayContent");
                final SpannableString spannable = new SpannableString(content);
                // Every match of each code gets an ImageSpan covering exactly the matched
                // characters, so those characters are drawn as the image. Because codes are
                // compiled as regexes, any regex metacharacters in a code act as operators.
                for (String imgCode : imgsMap.keySet()) {
                    final Drawable drawable = getResources().getDrawable(imgsMap.get(imgCode));
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    final Pattern p = Pattern.compile(imgCode);
                    final Matcher m = p.matcher(content);
                    while (m.find()) {
                        // A fresh span per match is needed because setting an existing span object
                        // again only moves it to the new range.
                        final ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                        spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.sayContent.setText(spannable);
                // The state is appended after the spans are set, in green through Html.fromHtml,
                // so it lies outside every emoticon range.
                holder.sayContent.append(Html
                        .fromHtml("&nbsp;&nbsp;<font color='green' size='8px'>" + state + "</font>"));
            } else {
                // Record rows show a play hint, fileInfo and the state instead of the stored file
                // name.
                holder.sayContent
                        .setText(Html.fromHtml(" &lt;点击播放&gt; " + map.get("fileInfo")
                                + "&nbsp;&nbsp;<font color='green' size='8px'>" + state + "</font>"));
            }
            holder.sayTime.setText((String) map.get("sayTime"));
            holder.userName.setText((String) map.get("CHAT_FORM_NAME"));
            // Both branches set a colour, because a recycled row would otherwise keep the previous
            // row's colour.
            if ((Boolean) map.get("isMe")) {
                holder.userName.setTextColor(Color.BLUE);
            } else {
                holder.userName.setTextColor(Color.RED);
            }

            return convertView;
        }

    }

    /**
     * Caches a row's views; it is stored as the row view's tag.
     */
    public final class ViewHolder {

        public TextView sayContent;
        public TextView sayTime;
        public TextView userName;
    }
}
