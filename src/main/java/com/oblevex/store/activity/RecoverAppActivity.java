/*
 * Shows the apps waiting in the download cart's wash list as a grid, lets the user recover,
 * update, install or open each one, and offers one button to recover them all. onCreate reads the
 * wash cart, and requestWash filters it locally and then asks StoreApi for details. showContent
 * builds the adapter and registers the activity as a DownloadLogic listener. Clicks go to a
 * downAndSave method, which reports through ReportLogic and hands a DmBean to both DownloadLogic
 * and PublicDao. Each download event comes back through the listener methods and redraws the grid,
 * while mFinish stops late network answers from touching a destroyed screen.
 */
package com.oblevex.store.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import com.oblevex.store.bean.WashInfo;
import com.oblevex.store.data.DownloadCart;
import com.oblevex.store.data.DownloadLogic;
import com.oblevex.store.data.ReportLogic;
import com.oblevex.store.data.StoreApi;
import com.oblevex.store.sqlite.PublicDao;
import com.oblevex.store.utils.ApkUtils;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 应用恢复中心界面
 */

public class RecoverAppActivity extends AppCompatActivity implements DownloadLogic.DownloadListener{

    /**
     * Created in showContent and null until the server list arrives, which is why every refresh
     * checks it first.
     */
    private RecoverAdapter mAdapter;
    /**
     * Server answer for the wash list, shared with the adapter. Its list fills the grid and the
     * one-key button, and its flag_download, flag_replace and rtp_method decide how downloads are
     * reported.
     */
    private StoreListInfo mListInfo;
    /**
     * Taken from the download cart in onCreate. requestWash narrows its washList in place, and the
     * server result later replaces that list again.
     */
    private WashInfo mWashInfo;
    private RecyclerView mRecyclerView;
    /**
     * Set in onDestroy so the callback in requestWash returns without touching the views of a
     * finished screen.
     */
    private boolean mFinish;
    private RelativeLayout mBottomLayout;
    private Button mOneKeyRecover;
    private TextView mTips;
    /**
     * Created lazily by the first report answer that has a body.
     */
    private Gson gson;
    private ProgressBar mProgress;
    private RelativeLayout mErrorLayout;
    private Button mReload;

    /**
     * Last touch position inside the one-key button. onTouch runs before onClick, so the click
     * report in downAndSave sends the spot where the press landed.
     */
    private int x;
    private int y;

    /**
     * Plain launch with no extras, because everything the screen shows comes from the download
     * cart singleton.
     */
    public static void start(Context context){
        Intent intent = new Intent(context,RecoverAppActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_recover);
        setToolbar();
        findView();
        // Only a non-empty wash list leads to a network request. A null or empty list closes the
        // screen at once with a toast.
        mWashInfo = DownloadCart.getInstance().getWashCart();
        if(mWashInfo != null && mWashInfo.washList != null && mWashInfo.washList.size() > 0){
            requestWash();
        }else{
            noDataAndFinish();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unregistering stops DownloadLogic from calling back into this activity, and mFinish
        // covers the pending wash request, which is never cancelled.
        DownloadLogic.getInstance().revokeDownloadListener(this);
        mFinish = true;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Rebinding asks ApkUtils.getStatus again for every item, so changes made while another
        // screen was in front show up in the button text.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Filters in two stages, first locally and then by the server. Example: with washList [a, b,
     * c] where checkNeedDownload returns 0 only for a and c, the request sends [a, c]. If the
     * server answers with only a, the cart is saved as [a]. The reload button also runs this
     * method again after an error.
     */
    private void requestWash(){
        showProgress(true);
        List<String> cache = new ArrayList<>();
        for(String pkg:mWashInfo.washList){
            // A package is kept only when the status is 0; any other result drops it from the
            // request.
            int status = ApkUtils.checkNeedDownload(this,pkg,0);
            if(status == 0){
                cache.add(pkg);
            }
        }
        // With nothing left, the stored wash cart is cleared as well, so the same list is not read
        // again on the next visit.
        if(cache.size() == 0){
            DownloadCart.getInstance().cleanWash(this);
            noDataAndFinish();
            return;
        }
        // The filtered list replaces the original, so a reload after an error starts from the
        // filtered list rather than the full cart.
        mWashInfo.washList = cache;
        StoreApi.getInstance().washApkList(this, new OpenMode.ADS("_one_pot", 6), mWashInfo, new StoreApi.Callback() {
            @Override
            public void onResultListener(boolean error, StoreListInfo listInfo, StoreDetailInfo detailInfo) {
                // The answer can arrive after the user has left; without this return the views and
                // the cart would be changed after onDestroy.
                if(mFinish){
                    return;
                }
                if(error){
                    showError();
                }else{
                    showProgress(false);
                    if(listInfo != null){
                        mListInfo = listInfo;
                        // The list is rebuilt from the server's package names, in the server's
                        // order, and then persisted, so the cart keeps only what the server
                        // returned.
                        mWashInfo.washList.clear();
                        for(StoreApkInfo info:listInfo.list){
                            mWashInfo.washList.add(info.apk);
                        }
                        DownloadCart.getInstance().setWashCart(RecoverAppActivity.this,mWashInfo.washList);
                        showContent();
                    }else{
                        // A successful call with no list is treated as nothing to recover, the
                        // same as an empty local filter.
                        DownloadCart.getInstance().cleanWash(RecoverAppActivity.this);
                        noDataAndFinish();
                    }
                }
            }
        });
    }

    /**
     * Used for an empty cart, for nothing left after filtering, and for an empty server answer.
     */
    private void noDataAndFinish(){
        Toast.makeText(this,"暂无需要恢复的应用",Toast.LENGTH_SHORT).show();
        finish();
    }

    private void findView(){
        mTips = findViewById(R.id.recover_app_tips);
        mRecyclerView = findViewById(R.id.recover_recycler);
        mBottomLayout = findViewById(R.id.one_key_recover_layout);
        mOneKeyRecover = findViewById(R.id.one_key_recover);
        mProgress = findViewById(R.id.recover_progress);
        mErrorLayout = findViewById(R.id.error_view);
        mReload = findViewById(R.id.btn_reload);
    }

    private void setToolbar(){
        Toolbar toolbar = findViewById(R.id.recover_toolbar);
        toolbar.setNavigationIcon(R.drawable.arow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });

    }

    /**
     * Hides every other part of the screen. The reload button calls requestWash, whose
     * showProgress(true) hides this layout again.
     */
    private void showError(){
        mErrorLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mTips.setVisibility(View.GONE);
        mBottomLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mReload.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                requestWash();
            }
        });
    }

    /**
     * true shows only the spinner, and false shows the tips, the grid and the bottom button. The
     * error layout is hidden in both cases.
     */
    private void showProgress(boolean show){
        if(show){
            mProgress.setVisibility(View.VISIBLE);
            mTips.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
        }else{
            mProgress.setVisibility(View.GONE);
            mTips.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        mErrorLayout.setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showContent(){
        // Uses at most four columns. Fewer items get one column each; for example, three apps give
        // a span of three and fill a single row.
        int span = 4;
        if(mListInfo.list.size() < 4){
            span = mListInfo.list.size();
        }
        // Registered only once content exists, because the callbacks refresh mAdapter.
        DownloadLogic.getInstance().setDownloadListener(this);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this,span));
        mRecyclerView.setAdapter(mAdapter = new RecoverAdapter(this,mListInfo));
        // With no animator, the full refreshes from download events redraw items without change
        // animations.
        mRecyclerView.setItemAnimator(null);
        mOneKeyRecover.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v,MotionEvent event){
                x = (int)event.getX();
                y = (int)event.getY();
                return false;
            }
        });
        mOneKeyRecover.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The button stays disabled for as long as this screen lives, so a second press
                // cannot queue the same apps twice.
                mOneKeyRecover.setClickable(false);
                for(final StoreApkInfo info:mListInfo.list){
                    // Only status 0 items are queued. Status 2 only shows a toast, and items in
                    // any other state are left alone.
                    int status = ApkUtils.getStatus(RecoverAppActivity.this,info.appid,info.apk,Integer.valueOf(info.versioncode));
                    if(status == 0){
                        downAndSave(info);
                    }
                    if(2 == status){
                        Toast.makeText(RecoverAppActivity.this,info.appname + "已下载完成",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Follows the same flow as the adapter's downAndSave, but here the click report always carries
     * the last touch on the one-key button. With flag_download equal to 1, each rpt_cd entry is
     * reported and the answer to the first entry supplies the download URL. Otherwise all of
     * rpt_cd goes out in one report and the item's own href_download is queued at once.
     */
    private void downAndSave(final StoreApkInfo tag){
        if(1 == mListInfo.flag_download){
            // Example: with three rpt_cd entries, entry 0 marks the app as waiting and asks for
            // the URL, while entries 1 and 2 are reported without a callback. An empty rpt_cd
            // queues nothing.
            for(int i = 0;i < tag.rpt_cd.size();i++){
                if(i == 0){
                    // The cart entry and its DownloadStatus are written before the request, so
                    // they exist while the URL is awaited. Both failure paths below remove them
                    // again.
                    DownloadCart.getInstance().setApkStatus(tag.appid,DownloadCart.STATUS_WAITING);
                    DownloadCart.DownloadStatus status = new DownloadCart.DownloadStatus(0,0,0,tag.icon,
                            tag.appname,tag.href_download,tag.appid,tag.apk,tag.versioncode,tag.rpt_dc,tag.rpt_dl,mListInfo.rtp_method);
                    DownloadCart.getInstance().setApkCartDownloadStatus(tag.appid,status);
                    ReportLogic.report(this,mListInfo.rtp_method,tag.rpt_cd.get(i),false,0,new StringCallback(){
                        @Override
                        public void onSuccess(Response<String> response){
                            String backInfo = response.body();
                            RptBean bean = null;
                            if(backInfo != null){
                                if(gson == null){
                                    gson = new Gson();
                                }
                                bean = gson.fromJson(backInfo,RptBean.class);
                            }
                            // A missing body, a body that parses to null, or a missing
                            // href_download all count as failure. The cart entries written above
                            // are dropped and the user sees the failure toast.
                            if(bean == null || bean.href_download == null){
                                DownloadCart.getInstance().remove(tag.appid);
                                DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                                Toast.makeText(RecoverAppActivity.this,R.string.down_failed,Toast.LENGTH_SHORT).show();
                            }else{
                                // The URL from the report answer is used instead of the item's own
                                // href_download.
                                DmBean dmBean = buildDmBean(tag,bean.href_download);
                                DownloadLogic.getInstance().addQueue(dmBean);
                                PublicDao.insert(dmBean);
                            }
                        }

                        @Override
                        public void onError(Response<String> response){
                            super.onError(response);
                            DownloadCart.getInstance().remove(tag.appid);
                            DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                            Toast.makeText(RecoverAppActivity.this,R.string.down_failed,Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    ReportLogic.report(this,mListInfo.rtp_method,tag.rpt_cd.get(i),false,0,null);
                }
            }
        }else{
            // Sends a single report for the whole rpt_cd list, with the press position from the
            // one-key button.
            ReportLogic.report(this,mListInfo.rtp_method,tag.rpt_cd,mListInfo.flag_replace,new ClickInfo(x,y));
            DmBean dmBean = buildDmBean(tag,null);
            DownloadLogic.getInstance().addQueue(dmBean);
            PublicDao.insert(dmBean);
        }
    }

    /**
     * A non-null downUrl wins, and null falls back to the item's href_download. The report fields
     * and rtp_method travel with the bean, and origin is always 1 here.
     */
    private DmBean buildDmBean(StoreApkInfo info,String downUrl){
        DmBean dmBean = new DmBean();
        dmBean.packageName = info.apk;
        dmBean.appId = info.appid;
        dmBean.appName = info.appname;
        dmBean.iconUrl = info.icon;
        if(downUrl != null){
            dmBean.downUrl = downUrl;
        }else{
            dmBean.downUrl = info.href_download;
        }
        dmBean.size = info.size;
        dmBean.versionCode = info.versioncode;
        dmBean.versionName = info.versionname;
        dmBean.repDc = info.rpt_dc;
        dmBean.repInstall = info.rpt_ic;
        dmBean.repAc = info.rpt_ac;
        dmBean.repDel = info.rpt_dl;
        dmBean.method = mListInfo.rtp_method;
        dmBean.origin = 1;
        return dmBean;
    }

    /**
     * Progress ticks cause no refresh; only the state changes below redraw the grid.
     */
    @Override
    public void onProgressListener(String appId){

    }

    @Override
    public void onError(String appId){
        // Every download event redraws the whole grid and each bind asks ApkUtils.getStatus again.
        // appId is not used to pick a single row.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart(String appId){
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onWaiting(String appId){
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(String appId){
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one grid cell's icon, name and action text, and the action text acts as the cell's
     * button.
     */
    private static class RecoverHolder extends RecyclerView.ViewHolder{
        private ImageView mIconView;
        private TextView mName;
        private TextView mRecover;

        private RecoverHolder(View itemView){
            super(itemView);
            mIconView = itemView.findViewById(R.id.recover_app_icon);
            mName = itemView.findViewById(R.id.recover_app_name);
            mRecover = itemView.findViewById(R.id.recover_app_recover);
        }
    }

    /**
     * Binds each server item to a cell whose label and action depend on ApkUtils.getStatus. It
     * shares listInfo with the activity but keeps its own touch position, Gson and report cache.
     */
    private static class RecoverAdapter extends RecyclerView.Adapter<RecoverHolder>{
        private LayoutInflater inflater;
        private StoreListInfo listInfo;
        private Context context;
        private Gson gson;
        /**
         * App ids whose rpt_ss report this adapter has already sent. Binds repeat on every refresh
         * and scroll, so without this set the same report would be sent many times.
         */
        private Set<String> cacheRpt;
        /**
         * Last touch position on any cell's action text. All cells share it, so a click reports
         * wherever the most recent touch landed.
         */
        private int x;
        private int y;

        private RecoverAdapter(Context context,StoreListInfo info){
            this.context = context;
            inflater = LayoutInflater.from(context);
            listInfo = info;
            gson = new Gson();
            cacheRpt = new HashSet<>();
        }

        @Override
        public RecoverHolder onCreateViewHolder(ViewGroup parent,int type){
            return new RecoverHolder(inflater.inflate(R.layout.item_grid_app_recover,parent,false));
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(final RecoverHolder holder,int position){
            StoreApkInfo info = listInfo.list.get(position);
            holder.mName.setText(info.appname);
            Picasso.with(context)
                   .load(info.icon)
                   .placeholder(R.drawable.ic_loading)
                   .error(R.drawable.ic_loading)
                   .into(holder.mIconView);
            // Chooses the label and click behaviour below: 0 recover, 1 update, 2 install, 3 open,
            // 4 waiting, -1 downloading. Any other value leaves the cell's text and listeners as
            // they were.
            int status = ApkUtils.getStatus(context,info.appid,info.apk,Integer.valueOf(info.versioncode));
            // The click handlers read the item back from this tag.
            holder.mRecover.setTag(info);
            holder.mRecover.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v,MotionEvent event){
                    x = (int)event.getX();
                    y = (int)event.getY();
                    return false;
                }
            });
            switch(status){
                case 0:
                    holder.mRecover.setText(R.string.recover_app);
                    holder.mRecover.setClickable(true);
                    holder.mRecover.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Disabled and relabelled at once, so a second tap cannot queue the
                            // item again before the next refresh redraws the cell.
                            holder.mRecover.setClickable(false);
                            StoreApkInfo info = (StoreApkInfo)v.getTag();
                            holder.mRecover.setText(R.string.waiting);
                            // Passes true, which makes this the only adapter path that sends the
                            // click report in the direct mode.
                            downAndSave(info,true);
                        }
                    });
                    break;
                case 2:
                    holder.mRecover.setText(R.string.install);
                    holder.mRecover.setClickable(true);
                    holder.mRecover.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            StoreApkInfo info = (StoreApkInfo)v.getTag();
                            // Installs the file at the path DownloadLogic.buildUrl gives for the
                            // app name. If that fails, the cart entries are cleared and the grid
                            // is rebound so the cell gets a fresh status.
                            boolean success = ApkUtils.tryInstall(context,new File(DownloadLogic.buildUrl(context,info.appname)));
                            if(!success){
                                DownloadCart.getInstance().remove(info.appid);
                                DownloadCart.getInstance().removeDownloadStatus(info.appid);
                                notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                case -1:
                    holder.mRecover.setText(R.string.store_downloading);
                    holder.mRecover.setClickable(false);
                    break;
                case 1:
                    holder.mRecover.setText(R.string.update);
                    holder.mRecover.setClickable(true);
                    holder.mRecover.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            holder.mRecover.setClickable(false);
                            StoreApkInfo info = (StoreApkInfo)v.getTag();
                            holder.mRecover.setText(R.string.waiting);
                            // Passes false, so in the direct mode an update is queued without a
                            // click report.
                            downAndSave(info,false);
                        }
                    });
                    break;
                case 3:
                    holder.mRecover.setText(R.string.open);
                    holder.mRecover.setClickable(true);
                    holder.mRecover.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            StoreApkInfo info = (StoreApkInfo)v.getTag();
                            ApkUtils.startApp(context,info.apk);
                        }
                    });
                    break;
                case 4:
                    holder.mRecover.setText(R.string.waiting);
                    holder.mRecover.setClickable(false);
                    break;
                default:
                    break;
            }
            // The cache is keyed by appid, so two items sharing an id report only once.
            if(!cacheRpt.contains(info.appid)){ //防止重复上报
                ReportLogic.report(context,listInfo.rtp_method,info.rpt_ss,listInfo.flag_replace,null);
                cacheRpt.add(info.appid);
            }
        }

        @Override
        public int getItemCount(){
            return listInfo.list.size();
        }

        /**
         * clickButton only matters in the direct mode; the flag_download mode reports every rpt_cd
         * entry either way.
         */
        private void downAndSave(final StoreApkInfo tag,boolean clickButton){
            if(1 == listInfo.flag_download){
                for(int i = 0;i < tag.rpt_cd.size();i++){
                    if(i == 0){
                        DownloadCart.getInstance().setApkStatus(tag.appid,DownloadCart.STATUS_WAITING);
                        DownloadCart.DownloadStatus status = new DownloadCart.DownloadStatus(0,0,0,tag.icon,
                                tag.appname,tag.href_download,tag.appid,tag.apk,tag.versioncode,tag.rpt_dc,tag.rpt_dl,listInfo.rtp_method);
                        DownloadCart.getInstance().setApkCartDownloadStatus(tag.appid,status);
                        ReportLogic.report(context,listInfo.rtp_method,tag.rpt_cd.get(i),false,0,new StringCallback(){
                            @Override
                            public void onSuccess(Response<String> response){
                                String backInfo = response.body();
                                RptBean bean = null;
                                if(backInfo != null){
                                    // Uses the Gson created in the constructor.
                                    bean = gson.fromJson(backInfo,RptBean.class);
                                }
                                if(bean == null || bean.href_download == null){
                                    DownloadCart.getInstance().remove(tag.appid);
                                    DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                                    Toast.makeText(context,R.string.down_failed,Toast.LENGTH_SHORT).show();
                                }else{
                                    DmBean dmBean = buildDmBean(tag,bean.href_download);
                                    DownloadLogic.getInstance().addQueue(dmBean);
                                    PublicDao.insert(dmBean);
                                }
                            }

                            @Override
                            public void onError(Response<String> response){
                                super.onError(response);
                                DownloadCart.getInstance().remove(tag.appid);
                                DownloadCart.getInstance().removeDownloadStatus(tag.appid);
                                Toast.makeText(context,R.string.down_failed,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        ReportLogic.report(context,listInfo.rtp_method,tag.rpt_cd.get(i),false,0,null);
                    }
                }
            }else{
                // Only the recover button passes true.
                if(clickButton){
                    ReportLogic.report(context,listInfo.rtp_method,tag.rpt_cd,listInfo.flag_replace,new ClickInfo(x,y));
                }
                DmBean dmBean = buildDmBean(tag,null);
                DownloadLogic.getInstance().addQueue(dmBean);
                PublicDao.insert(dmBean);
            }
        }

        /**
         * Fills the same fields as the activity's buildDmBean, with rtp_method taken from the
         * shared listInfo.
         */
        private DmBean buildDmBean(StoreApkInfo info,String downUrl){
            DmBean dmBean = new DmBean();
            dmBean.packageName = info.apk;
            dmBean.appId = info.appid;
            dmBean.appName = info.appname;
            dmBean.iconUrl = info.icon;
            if(downUrl != null){
                dmBean.downUrl = downUrl;
            }else{
                dmBean.downUrl = info.href_download;
            }
            dmBean.size = info.size;
            dmBean.versionCode = info.versioncode;
            dmBean.versionName = info.versionname;
            dmBean.repDc = info.rpt_dc;
            dmBean.repInstall = info.rpt_ic;
            dmBean.repAc = info.rpt_ac;
            dmBean.repDel = info.rpt_dl;
            dmBean.method = listInfo.rtp_method;
            dmBean.origin = 1;
            return dmBean;
        }
    }
}
