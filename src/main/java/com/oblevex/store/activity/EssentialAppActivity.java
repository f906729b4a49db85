/*
 * Shows one list of store apps fetched from StoreApi, with a button on each row whose label and
 * action follow that app's download or install status. onCreate reads the open mode, finds the
 * views and then requests the list. The reply either shows the error view, whose reload button
 * repeats the request, or builds a new EssAdapter. Once content is shown, the activity listens to
 * DownloadLogic and rebinds the whole list on each start, wait, success or error event, so the
 * button labels follow queue changes. Download taps either queue a DmBean directly or first get
 * the download URL from a report call, chosen by the listing's flag_download.
 */
package com.oblevex.store.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblevex.store.R;
import com.oblevex.store.bean.ClickInfo;
import com.oblevex.store.bean.DmBean;
import com.oblevex.store.bean.OpenMode;
import com.oblevex.store.bean.RptBean;
import com.oblevex.store.bean.StoreApkInfo;
import com.oblevex.store.bean.StoreDetailInfo;
import com.oblevex.store.bean.StoreListInfo;
import com.oblevex.store.data.DownloadCart;
import com.oblevex.store.data.DownloadLogic;
import com.oblevex.store.data.ReportLogic;
import com.oblevex.store.data.StoreApi;
import com.oblevex.store.sqlite.PublicDao;
import com.oblevex.store.utils.ApkUtils;
import com.oblevex.store.utils.Utils;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 必备应用
 * <p>
 * 跳转参数设置：应用内跳转 -> _self
 * 应用外跳转 -> _one_pot
 */
public class EssentialAppActivity extends AppCompatActivity implements DownloadLogic.DownloadListener {

    /**
     * After onCreate this is "_self" or "_one_pot", or another non-null string passed by a caller;
     * it is sent together with space in the list request.
     */
    private String openMode;
    private int space; //广告位间隔

    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;
    private RelativeLayout mErrorLayout;
    private Button mReloadView;

    private EssAdapter mAdapter;
    /**
     * Set in onDestroy, so a list reply that arrives after the activity is gone is dropped and
     * does not touch its views.
     */
    private boolean mFinish;

    /**
     * 应用内跳转
     *
     * @param context Context
     */
    public static void startForSelf(Context context) {
        Intent intent = new Intent(context, EssentialAppActivity.class);
        intent.putExtra("OPEN_MODE", "_self");
        context.startActivity(intent);
    }

    /**
     * 应用外跳转
     *
     * @param context Context
     */
    public static void startForOnePot(Context context) {
        Intent intent = new Intent(context, EssentialAppActivity.class);
        intent.putExtra("OPEN_MODE", "_one_pot");
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_essential);

        openMode = getIntent().getStringExtra("OPEN_MODE");
        // Without a mode the list cannot be requested, so the activity closes before any view is
        // looked up.
        if (openMode == null) {
            finish();
            return;
        }
        // Any mode other than these two leaves space at its default of 0, the same as "_one_pot".
        if ("_one_pot".equals(openMode)) {
            space = 0;
        }
        if ("_self".equals(openMode)) {
            space = 5;
        }

        // Views must be found before request() runs, because request() starts by switching the
        // progress and list views.
        setToolbar();
        findView();
        request();
    }

    private void request() {
        // This also hides the error view, so a reload from the error screen goes back to the
        // spinner.
        showProgress(true);
        StoreApi.getInstance().getApkList(this,
                new OpenMode.ADS(openMode, space), new StoreApi.Callback() {
                    @Override
                    public void onResultListener(boolean error, StoreListInfo listInfo, StoreDetailInfo detailInfo) {
                        // The request is not cancelled when the activity is destroyed, so a late
                        // reply is ignored here.
                        if (mFinish) {
                            return;
                        }
                        // A null list without the error flag is also treated as a failure.
                        if (error || listInfo == null) {
                            showError();
                        } else {
                            showProgress(false);
                            showContent(listInfo);
                        }
                    }
                });
    }

    private void showContent(StoreListInfo listInfo) {
        // The listener is registered only once content exists, because the callbacks below do
        // nothing without an adapter; onDestroy revokes it.
        DownloadLogic.getInstance().setDownloadListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each successful request, including a reload, gets a new adapter and therefore an empty
        // set of impressions already reported.
        mRecyclerView.setAdapter(mAdapter = new EssAdapter(this, listInfo));
        mRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops DownloadLogic from calling back into this destroyed activity.
        DownloadLogic.getInstance().revokeDownloadListener(this);
        mFinish = true;
    }

    private void findView() {
        mRecyclerView = findViewById(R.id.essential_recycler);
        mProgress = findViewById(R.id.essential_progress);
        mErrorLayout = findViewById(R.id.error_view);

        mReloadView = findViewById(R.id.btn_reload);
        mReloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the full request, which shows the spinner again and, on success,
                // replaces the adapter.
                request();
            }
        });
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.essential_toolbar);
        toolbar.setNavigationIcon(R.drawable.arow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The error view is hidden in both states, and only one of the spinner and the list is
     * visible.
     */
    private void showProgress(boolean show) {
        mErrorLayout.setVisibility(View.GONE);
        if (show) {
            mProgress.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }

    private void showError() {
        mErrorLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Progress events are ignored because the rows show only status labels, not percentages.
     */
    @Override
    public void onProgressListener(String appId) {
        //do nothing
    }

    @Override
    public void onError(String appId) {
        // Events can arrive before the list has loaded, while mAdapter is still null; after that,
        // every row is rebound, so ApkUtils.getStatus is asked again for each app.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart(String appId) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onWaiting(String appId) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(String appId) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private static class EssViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        private TextView mName, mCount, mSize, mVC, mDown;


        private EssViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.app_icon);
            mName = itemView.findViewById(R.id.app_name);
            mCount = itemView.findViewById(R.id.app_count);
            mSize = itemView.findViewById(R.id.app_size);
            mVC = itemView.findViewById(R.id.app_version);
            mDown = itemView.findViewById(R.id.app_down);
        }

    }

    /**
     * Binds each StoreApkInfo of the listing to a row, reports each row's rpt_ss impression once,
     * and turns button taps into download queue entries.
     */
    private static class EssAdapter extends RecyclerView.Adapter<EssViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        private StoreListInfo listInfo;
        /**
         * App ids whose rpt_ss impression this adapter has already reported, so scrolling back to
         * a row does not report it again.
         */
        private Set<String> cacheRpt;
        private Gson gson;


        private EssAdapter(Context context, StoreListInfo info) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.listInfo = info;
            this.cacheRpt = new HashSet<>();
            this.gson = new Gson();
        }

        @Override
        public EssViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EssViewHolder(inflater.inflate(R.layout.item_essential, parent, false));
        }

        /**
         * Coordinates of the latest touch on any row's button, shared by all rows and sent as the
         * click position when a download is reported.
         */
        private int x;
        private int y;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(final EssViewHolder holder, int position) {
            final StoreApkInfo info = listInfo.list.get(position);
            holder.mName.setText(info.appname);
            Picasso.with(context).load(info.icon).placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_loading).into(holder.mIcon);

            try {
                // A size that Utils.readableFileSize cannot parse as a number is shown as its raw
                // text.
                holder.mSize.setText(Utils.readableFileSize(info.size));
            } catch (NumberFormatException e) {
                holder.mSize.setText(info.size);
            }

            // A null download count hides the field, and a non-numeric count is shown as it was
            // given.
            if (null != info.downcount) {
                holder.mCount.setVisibility(View.VISIBLE);
                try {
                    double count = Double.valueOf(info.downcount);
                    holder.mCount.setText(Utils.downloadNum(count));
                } catch (NumberFormatException e) {
                    holder.mCount.setText(info.downcount);
                }
            } else {
                holder.mCount.setVisibility(View.GONE);
            }

            holder.mVC.setText(Utils.versionName(info.versionname));

            // Each click listener below reads the app back from this tag at click time.
            holder.mDown.setTag(info);

            holder.mDown.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Records the touch point and returns false, so the touch still reaches the
                    // click listener.
                    x = (int) event.getX();
                    y = (int) event.getY();
                    return false;
                }
            });
            // The ApkUtils status code selects the label and action: -1 downloading, 0 download, 1
            // update, 2 install, 3 open, 4 waiting. In the non-clickable cases, a listener left
            // from an earlier binding of this recycled holder is still attached, and
            // setClickable(false) is what stops it from firing.
            switch (ApkUtils.getStatus(context, info.appid, info.apk, Integer.valueOf(info.versioncode))) {
                case -1:
                    holder.mDown.setText(R.string.store_downloading);
                    holder.mDown.setClickable(false);
                    break;
                case 0:
                    holder.mDown.setText(R.string.download);
                    holder.mDown.setClickable(true);
                    holder.mDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disabling the button and showing the waiting label at once stops a
                            // second tap from queuing the app again before a DownloadLogic event
                            // rebinds the row.
                            holder.mDown.setClickable(false);
                            StoreApkInfo tag = (StoreApkInfo) view.getTag();
                            holder.mDown.setText(R.string.waiting);
                            // This passes true here and false in the update case, so only a fresh
                            // download reports the rpt_cd click URLs on the direct path.
                            downAndSave(tag, true);
                        }
                    });
                    break;
                case 1:
                    holder.mDown.setText(R.string.update);
                    holder.mDown.setClickable(true);
                    holder.mDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.mDown.setClickable(false);
                            StoreApkInfo tag = (StoreApkInfo) view.getTag();
                            holder.mDown.setText(R.string.waiting);
                            downAndSave(tag, false);
                        }
                    });
                    break;
                case 2:
                    holder.mDown.setText(R.string.install);
                    holder.mDown.setClickable(true);
                    holder.mDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StoreApkInfo tag = (StoreApkInfo) view.getTag();
                            // The APK path is built from the app name. If installing from it
                            // fails, the cart entry and its saved status are removed and the list
                            // is rebound, so the row shows whatever status ApkUtils now reports.
                            boolean flag = ApkUtils.tryInstall(context,
                                    new File(DownloadLogic.buildUrl(context, tag.appname)));
                            if (!flag) {
                                DownloadCart.getInstance().remove(tag.appid);
                                DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                                notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                case 3:
                    holder.mDown.setText(R.string.open);
                    holder.mDown.setClickable(true);
                    holder.mDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StoreApkInfo tag = (StoreApkInfo) view.getTag();
                            ApkUtils.startApp(context, tag.apk);
                        }
                    });
                    break;
                case 4:
                    holder.mDown.setText(R.string.waiting);
                    holder.mDown.setClickable(false);
                    break;
            }

            // Example: an app that is bound, scrolled off and bound again is bound twice, but its
            // rpt_ss URL is reported only on the first bind.
            if (!cacheRpt.contains(info.appid)) {
                ReportLogic.report(context, listInfo.rtp_method, info.rpt_ss,
                        listInfo.flag_replace, null);
                cacheRpt.add(info.appid);
            }
        }

        @Override
        public int getItemCount() {
            // Rows map one-to-one to listInfo.list, and this adapter inserts no extra rows.
            return listInfo.list.size();
        }

        /**
         * Takes one of two paths, chosen by the listing's flag_download. With 1, the real download
         * URL comes from the reply to the first rpt_cd report; with any other value, the listing's
         * href_download is queued at once. Both paths end by handing a DmBean to DownloadLogic and
         * saving it through PublicDao.
         */
        private void downAndSave(final StoreApkInfo tag, boolean report) {
            if (1 == listInfo.flag_download) {

                // Only the reply to the first click URL is used, and the other URLs are sent
                // without a callback. With an empty rpt_cd list, nothing is marked or queued.
                for (int i = 0; i < tag.rpt_cd.size(); i++) {
                    if (i == 0) {
                        // The app is marked as downloading and given a zero-progress
                        // DownloadStatus before the reply arrives, so the cart holds it while the
                        // URL is being fetched.
                        DownloadCart.getInstance().setApkStatus(tag.appid, DownloadCart.STATUS_DOWNLOADING);
                        DownloadCart.DownloadStatus status = new DownloadCart.DownloadStatus(0L, 0L, 0.0F,
                                tag.icon, tag.appname, tag.href_download, tag.appid, tag.apk,
                                tag.versioncode, tag.rpt_dc, tag.rpt_dl, listInfo.rtp_method);
                        DownloadCart.getInstance().setApkCartDownloadStatus(tag.appid, status);

                        ReportLogic.report(context, listInfo.rtp_method, tag.rpt_cd.get(i),
                                false, 0L, new StringCallback() {
                                    @Override
                                    public void onSuccess(Response<String> response) {
                                        // The reply must parse as an RptBean with a non-null
                                        // href_download, and that URL replaces the listing's own
                                        // in the DmBean.
                                        String data = response.body();
                                        if (null != data) {
                                            RptBean rptBean = gson.fromJson(data, RptBean.class);
                                            if (null != rptBean
                                                    && null != rptBean.href_download) {
                                                DmBean dmBean = buildDmBean(tag, rptBean.href_download);
                                                DownloadLogic.getInstance().addQueue(dmBean);
                                                PublicDao.insert(dmBean);
                                                return;
                                            }
                                        }
                                        // Any other reply undoes the cart entry and status set
                                        // above and shows a failure toast; a request error below
                                        // does the same.
                                        DownloadCart.getInstance().remove(tag.appid);
                                        DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                                        Toast.makeText(context, R.string.down_failed, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(Response<String> response) {
                                        super.onError(response);
                                        DownloadCart.getInstance().remove(tag.appid);
                                        DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                                        Toast.makeText(context, R.string.down_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        ReportLogic.report(context, listInfo.rtp_method, tag.rpt_cd.get(i),
                                false, 0L, null);
                    }
                }
            } else {
                // Besides the rpt_cd URLs, the report carries the latest touch point and the
                // listing's flag_replace.
                if (report) {
                    ReportLogic.report(context, listInfo.rtp_method, tag.rpt_cd,
                            listInfo.flag_replace, new ClickInfo(x, y));
                }
                DmBean dmBean = buildDmBean(tag, null);
                DownloadLogic.getInstance().addQueue(dmBean);
                PublicDao.insert(dmBean);
            }
        }

        private DmBean buildDmBean(StoreApkInfo info, String downloadUrl) {
            DmBean dmBean = new DmBean();
            dmBean.packageName = info.apk;
            dmBean.appId = info.appid;
            dmBean.appName = info.appname;
            dmBean.iconUrl = info.icon;

            // A URL from the report reply takes priority; when it is null, the listing's own
            // href_download is used.
            if (downloadUrl != null) {
                dmBean.downUrl = downloadUrl;
            } else {
                dmBean.downUrl = info.href_download;
            }

            dmBean.size = info.size;
            dmBean.versionCode = info.versioncode;
            dmBean.versionName = info.versionname;

            dmBean.repDc = info.rpt_dc;
            dmBean.repInstall = info.rpt_ic;
            dmBean.repAc = info.rpt_ac;
            dmBean.repDel = info.rpt_dl;

            // The report method comes from the listing rather than the app, so every entry built
            // by this adapter shares it.
            dmBean.method = listInfo.rtp_method;
            return dmBean;
        }
    }

}
