/*
 * Lets a teacher review and arrange today's homework for one class. onCreate checks for the class
 * extra, the cached teacher profile and the access token, then builds the views, a delete-confirm
 * dialog and a date-range dialog. Each onResume fetches today's homework, and refreshUI pushes its
 * questions, alias and date range into the list, the labels and the picker. The picker callbacks
 * only fill the pending select_hwBeginDate/select_hwEndDate; saving either applies them locally or
 * posts them with every question's homework id, and only then do they become
 * hwBeginDate/hwEndDate. Leaving the screen reports whether any questions exist.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.HomeWork;
import com.veldavio.familyforteacher.bean.Question;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.PreviewPictureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布置这次作业
 */
public class HomeWorkActivity extends BaseActivity implements DatePickerController{

    /**
     * Log tag, taken from the simple class name so log lines can be filtered per screen.
     */
    private static final String TAG = HomeWorkActivity.class.getSimpleName();

    private Teacher teacher;
    private Clazz clazz;
    private ListView lvHomeWork;
    private LinearLayout llAdd;
    private String accessToken;
    /**
     * Latest parsed response of the today query; it starts as an empty object, so it is non-null
     * until a response parses to null.
     */
    private HomeWork homeWork = new HomeWork();
    /**
     * Questions of today's homework, replaced by refreshUI; whether it is empty decides if saving
     * the date dialog calls the server and what hasNewHomeWork reports on exit.
     */
    private List<Question> listQuestion = new ArrayList<>();
    private CommonAdapter<Question> adapterQuestion;
    private ImageView ivModify;
    private Dialog modidyDialog;

    /**
     * Two labels in the header area: tvTime shows the date or range as MM.dd, and tvWeek shows the
     * homework's alias text.
     */
    private boolean isLoadDayOff = false;
    private TextView tvTime,tvWeek;


    private DayPickerView dayPickerView;// 分页形式选择时间组件
    private EditText etTimeName;

    /**
     * Current year, read in onCreate; getMaxYear returns it plus one as the picker's upper bound.
     */
    private int year;// 定义当前年份
    /**
     * Today's date as yyyy-MM-dd, the fallback begin and end date passed to AddHomeWorkActivity
     * when no dates are committed yet.
     */
    private String nowTime;
    /**
     * Today's label from DateTimeUtils.stringData, used as the default alias when the today query
     * fails.
     */
    private String nowDay;
    private String timeName = "";

    /**
     * Pending picker selection: the picker callbacks and refreshUI write these, and they take
     * effect only when the date dialog is saved.
     */
    private String select_hwBeginDate;//起始时间
    private String select_hwEndDate;//结束时间

    private Dialog quitDialog;

    /**
     * Committed homework dates, set from the server in refreshUI or from the pending selection
     * after a successful save.
     */
    private String hwBeginDate;
    private String hwEndDate;

    /**
     * Row chosen for deletion; set by a row's delete button and read by the confirm dialog's save
     * handler.
     */
    private Question selectQuestion;

    private String[] picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);
        // The class arrives as a Serializable extra under "class"; the same key is used when
        // starting the add and history screens.
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        accessToken= PreferenceManager.getInstance().getString("accessToken","");

        // All three values are needed by every request URL and header, so the screen closes when
        // any is missing; finishing inside onCreate means onResume never runs and never
        // dereferences a null teacher or class.
        if(teacher != null && clazz != null && !StringUtils.isEmpty(accessToken)) {
            // The year is read in the GMT+8 zone, so near New Year it can differ from the device's
            // local year.
            Time time = new Time("GMT+8");
            time.setToNow();
            year = time.year;

            nowTime = DateTimeUtils.getInstance().DateToString(new Date(), "yyyy-MM-dd");
            nowDay = DateTimeUtils.getInstance().stringData();
            initViews();
            initAdapter();
        }else{
            CommonUtils.showToast(this,"请重新登录");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying on every resume makes questions added or edited in AddHomeWorkActivity
        // appear when the user comes back.
        queryHomeWorkList();
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        setBackListener(this);

        showClassText(true);
        if(clazz != null) {
            setClassName("" + clazz.getClassName());
        }
        setClassNameColor(R.color.z4);

        showOperatorText(true);
        setHeadTitle("布置作业");
        setOperatorText("历史作业");
        setOperatorOnClickListener(this);

        llAdd = (LinearLayout) findViewById(R.id.llAdd);
        lvHomeWork = (ListView) findViewById(R.id.ivHomeWork);

        ivModify = (ImageView) findViewById(R.id.ivModify);
        ivModify.setOnClickListener(this);

        llAdd.setOnClickListener(this);

        tvTime = (TextView) findViewById(R.id.tvTime);
        tvWeek = (TextView) findViewById(R.id.tvWeek);

        // Delete confirmation dialog; its llSave and llCancle buttons go through this activity's
        // onClick, like all other clicks here.
        quitDialog = new Dialog(this,R.style.customDialog);
        quitDialog.setContentView(R.layout.dialog_delete);
        LinearLayout llSave = (LinearLayout) quitDialog.findViewById(R.id.llSave);
        LinearLayout llCancle = (LinearLayout) quitDialog.findViewById(R.id.llCancle);
        llCancle.setOnClickListener(this);
        llSave.setOnClickListener(this);

        // Date dialog holding the alias field and the range picker; it is built once and reused
        // each time ivModify is tapped.
        modidyDialog = new Dialog(this,R.style.customDialog);
        View editView = LayoutInflater.from(this).inflate(R.layout.dialog_check_time, null);
        modidyDialog.setContentView(editView);
        Window window = modidyDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_slide_bottom);

        TextView tvModifySave = (TextView) editView.findViewById(R.id.tvSave);
        TextView tvModifyCancle = (TextView) editView.findViewById(R.id.tvCancle);

        etTimeName = (EditText) editView.findViewById(R.id.etTimeName);

        dayPickerView = (DayPickerView) editView.findViewById(R.id.pickerView);
        dayPickerView.setController(this);
        // The picker starts with today as the only selected day, and select_hwBeginDate is seeded
        // from it while select_hwEndDate stays null. Saving without touching the picker therefore
        // yields a single-day homework.
        SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay();//获取当前日期
        SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays = new SimpleMonthAdapter.SelectedDays<>();// 创建被选择日期类
        selectedDays.setFirst(calendarDay);// 将当前日期设为起始选中日期
        dayPickerView.getMonthAdapter().setSelectedDays(selectedDays);// 将被选择日期对象设置给自定义适配器
        select_hwBeginDate = DateTimeUtils.getInstance().DateToString(calendarDay.getDate(), "yyyy-MM-dd");

        LinearLayout llInput = (LinearLayout) editView.findViewById(R.id.llEditTime);
        // The layout params of llEditTime are given the application's stored height and then set
        // on the whole dialog content view, so both share the same params object.
        ViewGroup.LayoutParams layout = llInput.getLayoutParams();
        layout.height = (int) FamilyApplication.height;
        editView.setLayoutParams(layout);

        tvModifySave.setOnClickListener(this);
        tvModifyCancle.setOnClickListener(this);
    }

    private void initAdapter() {
        // Each row shows a question's text and pictures plus delete and modify buttons; the
        // adapter starts empty and is filled by refreshUI.
        adapterQuestion = new CommonAdapter<Question>(this, new ArrayList<Question>(), R.layout.listview_item_homework) {
            @Override
            public void convert(ViewHolder holder, Question question) {

                TextView tvQuestion = holder.getView(R.id.tvQuestion);
                // An empty question text hides its TextView, so a picture-only question shows no
                // blank text line.
                if(StringUtils.isEmpty(question.getQuestion())){
                    tvQuestion.setVisibility(View.GONE);
                }else{
                    tvQuestion.setVisibility(View.VISIBLE);
                    holder.setText(R.id.tvQuestion, DisplayUtils.stringFilter(question.getQuestion()));
                }

                GridView gvPicture = holder.getView(R.id.gvPicture);

                holder.getView(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the chosen question is remembered here; the delete request is sent
                        // from the confirm dialog's llSave handler.
                        selectQuestion = question;
                        quitDialog.show();
                    }
                });

                holder.getView(R.id.tvModify).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing passes the question and the class, but no alias or dates, to
                        // AddHomeWorkActivity.
                        Intent intent = new Intent(HomeWorkActivity.this, AddHomeWorkActivity.class);
                        intent.putExtra("question",question);
                        intent.putExtra("class",clazz);
                        startActivity(intent);
                    }
                });
                // The picture field holds URLs separated by semicolons; for example "a;b" splits
                // into two entries and two thumbnails, while an empty field leaves the grid
                // hidden.
                String[] picture = null;
                if (!StringUtils.isEmpty(question.getPicture())) {
                    picture = question.getPicture().split(";");
                }

                final List<String> pictureUrlList = new ArrayList<String>();

                if (picture != null) {
                    if (pictureUrlList != null) {
                        pictureUrlList.clear();
                    }
                    for (int i = 0; i < picture.length; i++) {
                        Log.e(TAG, "picture:" + picture[i]);
                        pictureUrlList.add(picture[i]);
                    }
                }

                if(CollectionUtils.isEmpty(pictureUrlList)){
                    gvPicture.setVisibility(View.GONE);
                }else{
                    gvPicture.setVisibility(View.VISIBLE);
                    // A new picture adapter is created every time the row is bound, so a recycled
                    // row never keeps the previous question's images.
                    CommonAdapter<String> adapterPicture = new CommonAdapter<String>(HomeWorkActivity.this, pictureUrlList, R.layout.gridview_item_homework_picture) {
                        @Override
                        public void convert(ViewHolder holder, String pictureUrl) {
                            // Each thumbnail is loaded through ImageLoader with a fixed suffix
                            // appended to the stored URL.
                            ImageLoader.getInstance().displayImage(pictureUrl +"@300w_300h", (ImageView) holder.getView(R.id.ivPicture));
                        }
                    };
                    gvPicture.setAdapter(adapterPicture);
                    gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A tap opens the previewer with the full URL list and the tapped
                            // index, so the user can page through all of the question's pictures
                            // from there.
                            Intent intent = new Intent(HomeWorkActivity.this,PreviewPictureActivity.class);
                            intent.putExtra("imagePaths",(Serializable)pictureUrlList);
                            intent.putExtra("position",position);
                            startActivity(intent);
                        }
                    });

                }
            }
        };
        lvHomeWork.setAdapter(adapterQuestion);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // The caller learns whether today's homework has any questions, sent as the
                // hasNewHomeWork extra with HOMEWORK_FORRESULT as the result code; the back key in
                // onKeyDown does the same.
                boolean hasNewHomeWork=false;
                if(!CollectionUtils.isEmpty(listQuestion) && listQuestion.size()>0){
                    hasNewHomeWork = true;
                }
                Intent mIntent = new Intent();
                mIntent.putExtra("hasNewHomeWork",hasNewHomeWork);
                setResult(RequestCode.HOMEWORK_FORRESULT,mIntent);
                finish();
                break;
            case R.id.tvOperator:
                Intent intent = new Intent(this,HistoryHomeWorkActivity.class);
                intent.putExtra("class",clazz);
                startActivity(intent);
                break;
            case R.id.ivModify:
                modidyDialog.show();
                break;
            case R.id.llAdd:
                    // tvWeek is filled only after the today query has answered, whether with
                    // success, a failure status or a network error. An empty label therefore means
                    // no answer yet, and adding is refused.
                    if(StringUtils.isEmpty(tvWeek.getText().toString())){
                        CommonUtils.showToast(this,"网络异常，稍后重试");
                        return;
                    }
                    Intent addIntent = new Intent(this, AddHomeWorkActivity.class);
                    addIntent.putExtra("class", clazz);
                    String dateAlias =  tvWeek.getText().toString();
                    if(StringUtils.isEmpty(dateAlias)){
                        addIntent.putExtra("dateAlias", nowDay);
                    }else {
                        addIntent.putExtra("dateAlias", dateAlias);
                    }

                    // With no committed dates, the new question defaults to today for both its
                    // begin and end dates.
                    if(StringUtils.isEmpty(hwBeginDate)){
                        addIntent.putExtra("hwBeginDate", nowTime);
                    }else{
                        addIntent.putExtra("hwBeginDate", hwBeginDate);
                    }

                    if(StringUtils.isEmpty(hwEndDate)){
                        addIntent.putExtra("hwEndDate", nowTime);
                    }else{
                        addIntent.putExtra("hwEndDate", hwEndDate);
                    }
                    startActivity(addIntent);
                break;
            case R.id.tvCancle:
                modidyDialog.dismiss();
                break;
            case R.id.tvSave:

                // Saving needs a non-empty alias and at least one date; begin is seeded in
                // initViews, so in practice only the alias check rejects.
                if(StringUtils.isEmpty(etTimeName.getText().toString())){
                    CommonUtils.showToast(this,"作业时间名称不能为空");
                    return;
                }
                if(StringUtils.isEmpty(select_hwBeginDate) && StringUtils.isEmpty(select_hwEndDate)){
                    CommonUtils.showToast(this,"作业时间不能不选");
                    return;
                }
                // With no questions there is nothing to update on the server, so the choice is
                // only applied to the labels and the committed dates and is used by the next add.
                if(CollectionUtils.isEmpty(listQuestion)){
                    tvWeek.setText(etTimeName.getText().toString());
                    hwBeginDate = select_hwBeginDate;
                    hwEndDate = select_hwEndDate;
                    // A range is shown only when an end date exists and differs from begin. For
                    // example, a begin of 2-1 and an end of 2-3 gives "02.01~02.03", while a null
                    // end shows the begin date alone.
                    if(!StringUtils.isEmpty(select_hwEndDate) && !select_hwBeginDate.equals(select_hwEndDate)) {
                        tvTime.setText(DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", select_hwBeginDate)
                                + "~" + DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", select_hwEndDate));
                    }else{
                        tvTime.setText(""+DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", select_hwBeginDate));
                    }

                    modidyDialog.dismiss();
                    return;
                }else{
                    // Every question of today's homework is renamed and redated in one request;
                    // for example, three questions send an array of three homework ids.
                    int[] homewordIds = new int[listQuestion.size()];

                    for(int i=0;i<listQuestion.size();i++){
                        homewordIds[i] = listQuestion.get(i).getHomeworkId();
                    }
                    modifyTime(homewordIds);
                }

                break;
            case R.id.llCancle:
                quitDialog.dismiss();
                break;
            case R.id.llSave:
                // The dialog closes at once, and the row disappears only after the server confirms
                // the deletion.
                deleteHomework(selectQuestion);
                quitDialog.dismiss();
                break;
        }
    }

    /**
     * 查询今日作业
     */
    private void queryHomeWorkList(){

        // Today's homework is fetched per school, grade and class, with the access token sent as a
        // header.
        String url = String.format("https://family.example:21410/v2/teach/homework/today?schoolId=%s&gradeId=%s&classId=%s",teacher.getSchoolId(),clazz.getGradeId(),clazz.getClassId());
        Log.e(TAG,"url"+url);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        // The whole response is rejected as a server error when any of
                        // resultStatus, resultData or errorMessage is missing.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(HomeWorkActivity.this, "服务器异常");
                            return;
                        }
                        // When the server reports failure, the alias field and tvWeek fall back to
                        // today's label and tvTime to today's MM.dd, so the add button becomes
                        // usable.
                        if (!resultStatus) {
                            etTimeName.setText(""+nowDay);
                            tvTime.setText(""+DateTimeUtils.getInstance().DateToString(new Date(), "MM.dd"));
                            tvWeek.setText(""+nowDay);
                            // Places the cursor after the last character of the alias field.
                            Selection.setSelection(etTimeName.getText(),etTimeName.getText().length());
                            CommonUtils.showToast(HomeWorkActivity.this, errorMessage);
                        } else{
                            // An empty resultData leaves homeWork unchanged, so refreshUI redraws
                            // from the previous or initial object.
                            if (!StringUtils.isEmpty(result)) {
                                homeWork = JsonUtils.json2obj(result, HomeWork.class);
                            }
                            if(homeWork == null){
                                lvHomeWork.setVisibility(View.GONE);
                            }else{
                                lvHomeWork.setVisibility(View.VISIBLE);
                                Log.e(TAG,"listBadRecord not null");
                                refreshUI();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // A network failure fills the same today defaults as a failed status, so
                        // the screen stays usable offline for picking a name.
                        etTimeName.setText(""+nowDay);
                        tvTime.setText("" + DateTimeUtils.getInstance().DateToString(new Date(), "MM.dd"));
                        tvWeek.setText(""+nowDay);
                        Selection.setSelection(etTimeName.getText(),etTimeName.getText().length());

                        CommonUtils.showToast(HomeWorkActivity.this, "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 删除作业
     */
    private void deleteHomework(final Question question){

        // The question's homework id goes in the query string of a DELETE request; the body is
        // empty.
        String url = String.format("https://family.example:21410/v1/teach/homework/delete?homeworkId=%s",question.getHomeworkId());
        Log.e(TAG,"url"+url);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.DELETE,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(HomeWorkActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(HomeWorkActivity.this, errorMessage);
                        } else{
                            CommonUtils.showToast(HomeWorkActivity.this,"删除作业成功");
                            // Only a confirmed deletion removes the question from the shared list,
                            // which also changes the exit flag and whether later date saves call
                            // the server.
                            listQuestion.remove(question);
                            adapterQuestion.setData(listQuestion);
                            adapterQuestion.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CommonUtils.showToast(HomeWorkActivity.this, "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 修改作业时间
     */
    private void modifyTime(int[] homewordIds){

        // The request body carries every homework id, the alias typed in the dialog and the
        // pending begin and end dates.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("homeworkIds",homewordIds);
        paramsMap.put("dateAlias",etTimeName.getText().toString());
        paramsMap.put("hwBeginDate",select_hwBeginDate);
        paramsMap.put("hwEndDate",select_hwEndDate);

        JSONObject jsonObj = new JSONObject(paramsMap);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://family.example:21410/v2/teach/homework/alias",
                jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        boolean resultStatus;
                        String errorCode;
                        String result;
                        String errorMessage;
                        try {
                            // This response must also contain errorCode, otherwise it is treated
                            // as a server error even though the value is not used afterwards.
                            errorCode = jsonObj.getString("errorCode");
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(HomeWorkActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(HomeWorkActivity.this, errorMessage);
                        } else{
                            // The dialog closes and the labels and committed dates change only
                            // after success; on failure the dialog stays open with the user's
                            // input.
                            modidyDialog.dismiss();
                            CommonUtils.showToast(HomeWorkActivity.this,"修改作业时间成功");
                            tvWeek.setText(etTimeName.getText().toString());
                            hwBeginDate = select_hwBeginDate;
                            hwEndDate = select_hwEndDate;
                            if(!StringUtils.isEmpty(select_hwEndDate) && !select_hwBeginDate.equals(select_hwEndDate)) {
                                tvTime.setText(DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", select_hwBeginDate)
                                        + "~" + DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", select_hwEndDate));
                            }else{
                                tvTime.setText(""+DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", select_hwBeginDate));
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CommonUtils.showToast(HomeWorkActivity.this, "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 更新界面
     */
    private void refreshUI(){
        // The question list is replaced by the server's list rather than merged, so rows deleted
        // elsewhere vanish on the next resume.
        listQuestion = homeWork.getQuestion();
        if(CollectionUtils.isEmpty(listQuestion)){
            lvHomeWork.setVisibility(View.GONE);
        }else{
            lvHomeWork.setVisibility(View.VISIBLE);
            adapterQuestion.setData(listQuestion);
            adapterQuestion.notifyDataSetChanged();
        }
        String dateAlias = homeWork.getDateAlias();
        hwBeginDate = homeWork.getHwBeginDate();
        hwEndDate = homeWork.getHwEndDate();

        // The picker is preset only for a real range, meaning a non-empty begin different from the
        // end. A single-day homework leaves the picker and the pending dates as they were.
        if(!StringUtils.isEmpty(hwBeginDate) && !hwBeginDate.equals(hwEndDate)){
            // Both stored dates are parsed as yyyy-MM-dd into millisecond timestamps for the
            // picker's CalendarDay.
            SimpleMonthAdapter.CalendarDay endCalendarDay = new SimpleMonthAdapter.CalendarDay(DateTimeUtils.getInstance().StringToDate(hwEndDate,"yyyy-MM-dd").getTime());// 创建结束日期
            SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays = dayPickerView.getMonthAdapter().getSelectedDays();

            selectedDays.setFirst(new SimpleMonthAdapter.CalendarDay(DateTimeUtils.getInstance().StringToDate(hwBeginDate,"yyyy-MM-dd").getTime()));// 起始日期
            selectedDays.setLast(endCalendarDay);
            dayPickerView.getMonthAdapter().setSelectedDays(selectedDays);// 将被选择日期对象设置给自定义适配器
            select_hwBeginDate = hwBeginDate;
            select_hwEndDate = hwEndDate;
        }

        // String concatenation turns a null alias into the text "null" here and in tvWeek.
        etTimeName.setText(""+dateAlias);

        // With no begin date, tvTime keeps its previous text.
        if(!StringUtils.isEmpty(hwBeginDate)) {
            if(hwBeginDate.equals(hwEndDate)){
                tvTime.setText(""+DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", hwBeginDate));
            }else {
                tvTime.setText(DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", hwBeginDate)
                        + "~" + DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", hwEndDate));
            }
        }
        tvWeek.setText(""+dateAlias);//修改头部标题日期
//        EditText 设置光标的位置
        Selection.setSelection(etTimeName.getText(),etTimeName.getText().length());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press is handled, so holding the back key does not finish
        // the activity repeatedly; the result extras match the back button's.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean hasNewHomeWork=false;
            if(!CollectionUtils.isEmpty(listQuestion) && listQuestion.size()>0){
                hasNewHomeWork = true;
            }
            Intent mIntent = new Intent();
            mIntent.putExtra("hasNewHomeWork",hasNewHomeWork);
            setResult(RequestCode.HOMEWORK_FORRESULT,mIntent);
            finish();
        }
        return false;
    }

    @Override
    public int getMaxYear() {
        // The picker can offer days up to the end of next year, counted from the year read in
        // onCreate.
        return year + 1;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        // A single tapped day becomes both begin and end. The month index is shifted by one and
        // neither part is zero-padded, so month 2, day 5 gives "...-3-5".
        select_hwBeginDate = year +"-"+(month+1) +"-"+ day;
        select_hwEndDate = year +"-"+(month+1) +"-"+ day;
    }

    @Override
    public void onDateRangeSelected( SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
        // Begin and end are swapped when needed so that select_hwBeginDate is never later than
        // select_hwEndDate; equal days fall into the second branch with the same result.
        Date begin = selectedDays.getFirst().getDate();
        Date end = selectedDays.getLast().getDate();
        if(begin.before(end)) {
            select_hwBeginDate = DateTimeUtils.getInstance().DateToString(begin, "yyyy-MM-dd");
            select_hwEndDate = DateTimeUtils.getInstance().DateToString(end, "yyyy-MM-dd");
        }else{
            select_hwBeginDate = DateTimeUtils.getInstance().DateToString(end, "yyyy-MM-dd");
            select_hwEndDate = DateTimeUtils.getInstance().DateToString(begin, "yyyy-MM-dd");
        }
        Log.e("Date range selected", selectedDays.getFirst().toString() + " --> "
                + selectedDays.getLast().toString());
    }


}
