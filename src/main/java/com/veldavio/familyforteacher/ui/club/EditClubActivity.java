/*
 * Lets a teacher edit an existing club's schedule, place, grades and co-principals, or freeze the
 * club, and sends the result to the server. onCreate reads the stored teacher profile and the
 * Organization passed in the intent, builds the views and adapters, then seeds the selection maps
 * and form fields from that organization. Grade and weekday choices are toggled in a shared bottom
 * dialog and turned into label text and select lists on save; start and end times come from one
 * shared time picker; extra principals come back from SelectPrincipalActivity. The Done button
 * validates the form and posts an edit request built from those select lists, while the delete
 * text asks for confirmation and sends a freeze request; on success both signal two other screens
 * through static handlers and close.
 */
package com.veldavio.familyforteacher.ui.club;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.widgets.pickerview.TimePickerView;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.bean.ClubPrincipal;
import com.veldavio.familyforteacher.bean.Contact;
import com.veldavio.familyforteacher.bean.Organization;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EditClubActivity extends BaseActivity{
    
    private static final String TAG = EditClubActivity.class.getSimpleName();
    /**
     * Read once in onCreate and sent as the accessToken header on both requests; it defaults to an
     * empty string when nothing is stored.
     */
    private String accessToken;
    private LinearLayout llBeginTime, llEndTime, llGrade, llWeek, llAddTeacher;
    private TextView  tvBeginTime, tvEndTime, tvGrade, tvWeek, tvTeacher, tvDelete;
    private ListView lvCheckGrade, lvTeacher;
    private CommonAdapter<String> adapterGrade;
    private CommonAdapter<String> adapterWeek;
    private CommonAdapter<ClubPrincipal> adapterClubTeacher;
    
    private List<String> listGrade = new ArrayList<>();
    private List<String> listWeek = new ArrayList<>();
    
    /**
     * Maps a grade name to its selected flag. Insertion order is kept, so the summary lists grades
     * in the order they were first put here (organization order, then first-tap order), not in
     * listGrade order.
     */
    private LinkedHashMap<String, Boolean> mSelectGradeMap = new LinkedHashMap<>();
    private LinkedHashMap<String, Boolean> mSelectWeekMap = new LinkedHashMap<>();
    private EditText etAddress;
    /**
     * Hold only the hour and minute of the chosen times. They seed the picker and feed the
     * end-not-before-start check on Done.
     */
    private Date beginDate, endDate;
    private TimePickerView pvTime;
    private Teacher teacher;
    private Organization  organization;
    private Dialog selectDialog, quitDialog;
    private List<ClubPrincipal> clubTeacherList = new ArrayList<>();
    /**
     * Maps the account ids of the extra principals to true. It is passed to
     * SelectPrincipalActivity as the current selection and rebuilt from clubTeacherList by
     * setClubTeacher.
     */
    private LinkedHashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<>();
    /**
     * Shared flags that pick the target of the single time picker and of the single grade/week
     * dialog; onClick sets them just before showing either one.
     */
    private boolean isBeginTime = true;
    private boolean isSelectGrade = true;
    /**
     * Values sent by modifyClub: grade names, English weekday codes such as MON, and account ids
     * with the signed-in teacher first. setTextForGradeOrWeek and setClubTeacher rebuild them.
     */
    private List<String> select_listGrade = new ArrayList<>();
    private List<String> select_listWeek = new ArrayList<>();
    private List<Integer> select_listTeacher = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_club_second);
        // The profile is dereferenced in initViews without a check, and the organization is used
        // unchecked in modifyClub and postBlockClub, so both are expected to be present.
        teacher = PreferenceManager.getInstance().get(
                "teacherProfile", Teacher.class);
        organization = (Organization) getIntent().getSerializableExtra("organization");
        accessToken = PreferenceManager.getInstance().getString(
                "accessToken", "");
        // Order matters: initViews creates lvTeacher and lvCheckGrade, which initAdapter attaches
        // to, and initDatas ends in setClubTeacher, which needs adapterClubTeacher.
        initViews();
        initAdapter();
        initDatas();
    }
    
    private void initViews(){
        showBack(true);
        showTvBackText(true);
        setTvBackText("取消");
        showClassText(false);
        showOperatorText(true);
        setHeadTitle("修改信息");
        setOperatorText("完成");
        // The header's Done text and every clickable row or dialog button below route to onClick,
        // which tells them apart by view id.
        setOperatorOnClickListener(this);
        // One bottom dialog serves both grade and weekday choices; onClick swaps its list adapter
        // and sets isSelectGrade before showing it.
        selectDialog = new Dialog(this, R.style.customDialog_bottom);
        selectDialog.setContentView(R.layout.dialog_select_grade);
        // Outside taps do not close it; its tvSave button closes it and commits the choices.
        selectDialog.setCanceledOnTouchOutside(false);
        View viewSave = selectDialog.findViewById(R.id.tvSave);
        viewSave.setOnClickListener(this);
        lvCheckGrade = (ListView)selectDialog.findViewById(R.id.lvGrade);
        llBeginTime = (LinearLayout)findViewById(R.id.lyBeginTime);
        llEndTime = (LinearLayout)findViewById(R.id.lyEndTime);
        llGrade = (LinearLayout)findViewById(R.id.lyGrade);
        llWeek = (LinearLayout)findViewById(R.id.lyWeek);
        llAddTeacher = (LinearLayout)findViewById(R.id.lyAddTeacher);
        llAddTeacher.setOnClickListener(this);
        llWeek.setOnClickListener(this);
        llGrade.setOnClickListener(this);
        llEndTime.setOnClickListener(this);
        llBeginTime.setOnClickListener(this);
        tvGrade = (TextView)findViewById(R.id.tvGrade);
        tvWeek = (TextView)findViewById(R.id.tvWeek);
        tvBeginTime = (TextView)findViewById(R.id.tvBeginTime);
        tvEndTime = (TextView)findViewById(R.id.tvEndTime);
        etAddress = (EditText)findViewById(R.id.etAddress);
        tvTeacher = (TextView)findViewById(R.id.tvTeacher);
        tvDelete = (TextView)findViewById(R.id.tvDelete);
        tvDelete.setVisibility(View.VISIBLE);
        tvDelete.setOnClickListener(this);
        // Freeze confirmation: llSave sends postBlockClub, and llCancle only closes the dialog.
        quitDialog = new Dialog(this, R.style.customDialog);
        quitDialog.setContentView(R.layout.dialog_delete);
        TextView tvTips = (TextView)quitDialog.findViewById(R.id.tvTips);
        tvTips.setText("您确定要冻结该社团吗？冻结后社团将不会出现在学校社团列表中，"
                + "且负责人无法恢复原状态");
        LinearLayout llSave = (LinearLayout)quitDialog.findViewById(R.id.llSave);
        LinearLayout llCancle = (LinearLayout)quitDialog.findViewById(R.id.llCancle);
        llCancle.setOnClickListener(this);
        llSave.setOnClickListener(this);
        // Shows the signed-in teacher as the fixed principal; other principals are listed in
        // lvTeacher.
        if(!StringUtils.isEmpty(teacher.getNickname())){
            tvTeacher.setText(teacher.getNickname());
        }
        lvTeacher = (ListView)findViewById(R.id.lvTeacher);
        // One hour/minute picker is shared by start and end; isBeginTime decides which date and
        // label onTimeSelect fills.
        pvTime = new TimePickerView(this, TimePickerView.Type.HOURS_MINS);
        pvTime.setCyclic(false);
        pvTime.setCancelable(false);
        //时间点击事件
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                if(isBeginTime){
                    // Formatting to HH:mm and parsing back drops seconds and the date part, so
                    // beginDate and endDate compare as times of day. For example, a pick of
                    // 08:30:45 stores 08:30, while the label is written with seconds.
                    beginDate = DateTimeUtils.getInstance().StringToDate(DateTimeUtils.getInstance().
                            DateToString(date, "HH:mm"), "HH:mm");
                    tvBeginTime.setText(DateTimeUtils.getInstance().DateToString(date, "HH:mm:ss"));
                }else{
                    endDate = DateTimeUtils.getInstance().StringToDate(DateTimeUtils.getInstance().
                            DateToString(date, "HH:mm"), "HH:mm");
                    tvEndTime.setText(DateTimeUtils.getInstance().DateToString(date, "HH:mm:ss"));
                }
                
                pvTime.dismiss();
            }
        });
    }
    
    /**
     * Fills the fixed grade and weekday choices. When an organization was passed, it then marks
     * that organization's grades and weekdays as selected and copies its principals, place and
     * times into the form.
     */
    private void initDatas(){
        if (listWeek == null) {
            listWeek = new ArrayList<>();
        }
        listWeek.add("周一");
        listWeek.add("周二");
        listWeek.add("周三");
        listWeek.add("周四");
        listWeek.add("周五");
        listWeek.add("周六");
        listWeek.add("周日");
        
        if (listGrade == null) {
            listGrade = new ArrayList<>();
        }
        listGrade.add("一年级");
        listGrade.add("二年级");
        listGrade.add("三年级");
        listGrade.add("四年级");
        listGrade.add("五年级");
        listGrade.add("六年级");
        if(null != organization ){
            if(null != organization.getGradeList()){
                // Each stored grade is marked true even if it is not one of the six listed. Such
                // keys stay in the map but are never shown or sent, because setTextForGradeOrWeek
                // only matches keys against listGrade.
                for(String grade : organization.getGradeList()){
                    mSelectGradeMap.put(grade, true);
                }
            }
            if(null != organization.getWeekdayList()){
                // Stored weekdays are later matched against the Chinese labels in listWeek. Only
                // values equal to those labels end up ticked in the dialog and listed in the
                // summary.
                for(String weeks : organization.getWeekdayList()){
                    mSelectWeekMap.put(weeks, true);
                }
            }
            if(null != organization.getContact()){
                for(Contact contact : organization.getContact()){
                    // The signed-in teacher is skipped because setClubTeacher always adds that
                    // account first on its own. This also keeps that account out of the removable
                    // lvTeacher rows.
                    if(contact.getTeacherId() != teacher.getAccountId()){
                        ClubPrincipal clubPrincipal = new ClubPrincipal();
                        clubPrincipal.setAccountId(contact.getTeacherId());
                        clubPrincipal.setNickname(contact.getTeacher());
                        clubTeacherList.add(clubPrincipal);
                    }
                    
                }
            }
            etAddress.setText(organization.getPlace());
            tvBeginTime.setText(DateTimeUtils.getInstance().stringDateToStringData(
                    "HH:mm", "HH:mm:ss", organization.getBeginTime()));
            tvEndTime.setText(DateTimeUtils.getInstance().stringDateToStringData(
                    "HH:mm", "HH:mm:ss", organization.getEndTime()));
            // An empty stored time leaves beginDate or endDate null. That skips the
            // end-before-start check on Done and passes null to the picker's setTime.
            if(!StringUtils.isEmpty(organization.getBeginTime())){
                beginDate = DateTimeUtils.getInstance().StringToDate(
                        organization.getBeginTime(), "HH:mm");
            }
            if(!StringUtils.isEmpty(organization.getEndTime())){
                endDate = DateTimeUtils.getInstance().StringToDate(
                        organization.getEndTime(), "HH:mm");
            }

        }
        // Builds the week label and list, then the grade ones; each call touches only its own
        // half.
        setTextForGradeOrWeek(false);
        setTextForGradeOrWeek(true);
        setClubTeacher();
    
    }
    
    /**
     * Creates the three list adapters and the two item-click handlers. Selection state lives in
     * the maps, so each convert call reads its map to show or hide the tick.
     */
    private void initAdapter() {
        adapterGrade = new CommonAdapter<String>(this, listGrade,
                R.layout.listview_item_select_grade) {
            
            @Override
            public void convert(ViewHolder holder, String t) {
                holder.setText(R.id.tvWeek, t);
                ImageView ivSelect = holder.getView(R.id.ivSelect);
                // A missing key and a false value both hide the tick, so grades never touched and
                // grades unticked look the same.
                if (mSelectGradeMap.get(t) != null) {
                    if (mSelectGradeMap.get(t)) {
                        Log.e(TAG, "mSelectMap.get(participant.getStudentId()");
                        ivSelect.setVisibility(View.VISIBLE);
                    } else {
                        ivSelect.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ivSelect.setVisibility(View.INVISIBLE);
                }
            }
            
        };
        
        adapterWeek = new CommonAdapter<String>(this, listWeek,
                R.layout.listview_item_select_grade) {
            
            @Override
            public void convert(ViewHolder holder, String t) {
                holder.setText(R.id.tvWeek, t);
                ImageView ivSelect = holder.getView(R.id.ivSelect);
                if (mSelectWeekMap.get(t) != null) {
                    if (mSelectWeekMap.get(t)) {
                        Log.e(TAG, "mSelectMap.get(participant.getStudentId()");
                        ivSelect.setVisibility(View.VISIBLE);
                    } else {
                        ivSelect.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ivSelect.setVisibility(View.INVISIBLE);
                }
            }
            
        };
        // Starts empty; setClubTeacher replaces its data with clubTeacherList.
        adapterClubTeacher =
                new CommonAdapter<ClubPrincipal>(this, new ArrayList<ClubPrincipal>(), 
                        R.layout.listview_item_club_teacher) {
                    
                    @Override
                    public void convert(ViewHolder holder, ClubPrincipal item) {
                        holder.setText(R.id.tvTeacherName, item.getNickname());
                    }
                };
                
        lvTeacher.setAdapter(adapterClubTeacher);
        lvTeacher.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Tapping a principal row removes that person. The loop looks for the map key
                // equal to the row's account id, then drops it from mSelectMap, clubTeacherList
                // and select_listTeacher.
                if(null != mSelectMap){
                    Set set = mSelectMap.keySet();
                    Iterator iter = set.iterator();
                    while (iter.hasNext()) {
                        Integer key =(Integer)iter.next();
                        if(clubTeacherList.get(position).getAccountId() == key){
                            // Returning right after the removal means the key-set iterator is not
                            // advanced again after the map changes.
                            mSelectMap.remove(key);
                            clubTeacherList.remove(position);
                            // key is an Integer, so this calls List.remove(Object) and removes the
                            // matching account id by value, not the element at that index. For
                            // example, removing id 7 from [3, 7] leaves [3].
                            select_listTeacher.remove(key);
                            adapterClubTeacher.setData(clubTeacherList);
                            adapterClubTeacher.notifyDataSetChanged();
                            // The list is hidden once it is empty, the same as in setClubTeacher.
                            if(CollectionUtils.isEmpty(clubTeacherList)){
                                lvTeacher.setVisibility(View.GONE);
                            }else{
                                lvTeacher.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                    }
                }
            }
            
        });
                
        lvCheckGrade.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The same ListView serves both dialogs, so position indexes listGrade or listWeek
                // depending on which row opened it.
                if(isSelectGrade){
                    // Toggle: a missing or false entry becomes true, and a true entry becomes
                    // false. The map changes at once; the label text and select list follow only
                    // when tvSave is pressed.
                    if(mSelectGradeMap.get(listGrade.get(position)) != null ){
                        if( mSelectGradeMap.get(listGrade.get(position))){
                            mSelectGradeMap.put(listGrade.get(position), false);
                        }else{
                            mSelectGradeMap.put(listGrade.get(position), true);
                        }
                    }else{
                        mSelectGradeMap.put(listGrade.get(position), true);
                    }
                    adapterGrade.notifyDataSetChanged(); 
                }else{
                    if(mSelectWeekMap.get(listWeek.get(position)) != null ){
                        if( mSelectWeekMap.get(listWeek.get(position))){
                            mSelectWeekMap.put(listWeek.get(position), false);
                        }else{
                            mSelectWeekMap.put(listWeek.get(position), true);
                        }
                    }else{
                        mSelectWeekMap.put(listWeek.get(position), true);
                    }
                    adapterWeek.notifyDataSetChanged(); 
                }    
            }
            
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lyGrade:
            isSelectGrade = true;
            lvCheckGrade.setAdapter(adapterGrade);
            adapterGrade.notifyDataSetChanged();
            selectDialog.show();
            break;
        case R.id.lyWeek:
            isSelectGrade = false;
            lvCheckGrade.setAdapter(adapterWeek);
            adapterWeek.notifyDataSetChanged();
            selectDialog.show();
            break;
        case R.id.lyBeginTime:
            isBeginTime = true;
            // The picker opens at the last chosen or loaded time.
            pvTime.setTime(beginDate);
            pvTime.show();
            break;
        case R.id.lyEndTime:
            isBeginTime = false;
            pvTime.setTime(endDate);
            pvTime.show();
            break;
        case R.id.lyAddTeacher:
            Intent intent = new Intent(this, SelectPrincipalActivity.class);
            // Passes the current extra principals so the chooser can show them as already picked;
            // its answer arrives in onActivityResult.
            intent.putExtra("mSelectMap", mSelectMap);
            startActivityForResult(intent, RequestCode.SELECT_TEACHER_FORRESULT);
            break;
        case R.id.tvDelete:
            quitDialog.show();
            break;
        case R.id.tvOperator:
            // Checks run in order, and the first failure shows its toast and stops. The labels are
            // checked rather than the lists; each label is built together with its list, so a
            // non-empty label means a non-empty list.
            if(StringUtils.isEmpty(tvGrade.getText().toString())){
                CommonUtils.showToast(this, "年级为必选项");
                break;
            }if(StringUtils.isEmpty(tvWeek.getText().toString())){
                CommonUtils.showToast(this, "日期为必选项");
                break;
            }if(StringUtils.isEmpty(tvBeginTime.getText().toString())){
                CommonUtils.showToast(this, "开始时间为必选项");
                break;
            }if(StringUtils.isEmpty(tvEndTime.getText().toString())){
                CommonUtils.showToast(this, "结束时间为必选项");
                break;
            }
            // Only a strictly earlier end is rejected: 14:00 to 13:30 fails, while 14:00 to 14:00
            // passes. The check is skipped when either time is unknown.
            if(null != endDate && null != beginDate){
                if(endDate.before(beginDate)){
                    CommonUtils.showToast(this, "结束时间不能在开始时间之前");
                    break;
                }
            }
            if(StringUtils.isEmpty(etAddress.getText().toString())){
                CommonUtils.showToast(this, "地点为必填项");
                break;
            }
            modifyClub();
            break;
        // Commits the toggles of whichever list the dialog was showing into its label and select
        // list.
        case R.id.tvSave:
            selectDialog.dismiss();
            setTextForGradeOrWeek(isSelectGrade);
            break;
        case R.id.llCancle:
            quitDialog.dismiss();
            break;
        case R.id.llSave:
            // The confirmation dialog stays open until the freeze request answers; both response
            // paths dismiss it.
            postBlockClub();
            break;
        default:
            break;
        }
    }
    
    /**
     * Rebuilds either the grade or the weekday label and select list from its map. Keys are walked
     * in map order, and each true key is matched against the fixed list, so unknown keys are
     * dropped. Each match adds the label plus a trailing space; for example, 一年级 and 三年级 selected
     * give "一年级 三年级 " and select_listGrade [一年级, 三年级].
     */
    private void setTextForGradeOrWeek(boolean isGrade){
        if(isGrade){
            String gradeStr = "";
            if(null != mSelectGradeMap ){
                if(select_listGrade == null){
                    select_listGrade = new ArrayList<>();
                }else{
                    // Cleared first so repeated saves do not stack duplicate entries.
                    select_listGrade.clear();
                }
                Set set = mSelectGradeMap.keySet();
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String key =iter.next();
                    if(mSelectGradeMap.get(key)){
                        for(String grade : listGrade){

                            if(grade.equals(key)){
                                gradeStr += grade + " ";
                                select_listGrade.add(grade);

                            }
                        }
                    }
                }
            }
            // No selection leaves the label empty, which the Done check reports as missing.
            tvGrade.setText(gradeStr);
        }else{
            String weekStr = "";
            if(null != mSelectWeekMap ){
                if(select_listWeek == null){
                    select_listWeek = new ArrayList<>();
                }else{
                    select_listWeek.clear();
                }
                Set set = mSelectWeekMap.keySet();
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String key =iter.next();
                    if(mSelectWeekMap.get(key)){
                        for(String day : listWeek){

                            if(day.equals(key)){
                                weekStr += day + " ";
                                // The label stays Chinese while the value sent is a three-letter
                                // English code; for example, 周三 gives WED. Each of the seven
                                // listWeek labels has a code here.
                                String week = "";
                                if(day.equals("周一")){
                                    week = "MON";
                                }else if(day.equals("周二")){
                                    week = "TUE";
                                }else if(day.equals("周三")){
                                    week = "WED";
                                }else if(day.equals("周四")){
                                    week = "THU";
                                }else if(day.equals("周五")){
                                    week = "FRI";
                                }else if(day.equals("周六")){
                                    week = "SAT";
                                }else if(day.equals("周日")){
                                    week = "SUN";
                                }
                                select_listWeek.add(week);
                            }
                        }
                    }
                }
            }
            tvWeek.setText(weekStr);

        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RequestCode.SELECT_TEACHER_FORRESULT:
            if(null != data) {
                clubTeacherList = (List<ClubPrincipal>)data.
                        getSerializableExtra("selectClubTeacherList");
                setClubTeacher();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Rebuilds the principal state from clubTeacherList. mSelectMap gets every extra account id,
     * and select_listTeacher gets the signed-in teacher first, then the same ids; for example,
     * teacher 5 with extras 8 and 9 gives [5, 8, 9]. The rows are shown only when there are
     * extras.
     */
    private void setClubTeacher(){
        if(null != mSelectMap){
            mSelectMap.clear();
        }else{
            mSelectMap = new LinkedHashMap<>();
        }
        if(select_listTeacher  == null){
            select_listTeacher = new ArrayList<>();
            select_listTeacher.add(teacher.getAccountId());
        }else{
            select_listTeacher.clear();
            select_listTeacher.add(teacher.getAccountId());
        }
        if(!CollectionUtils.isEmpty(clubTeacherList)){
            for(int i =0;i< clubTeacherList.size();i++){
                mSelectMap.put(clubTeacherList.get(i).getAccountId(), true);
                select_listTeacher.add(clubTeacherList.get(i).getAccountId());
            }
            lvTeacher.setVisibility(View.VISIBLE);
            adapterClubTeacher.setData(clubTeacherList);
            adapterClubTeacher.notifyDataSetChanged();
        }else{
            lvTeacher.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sends the whole club record. Club id, name, icon and description come unchanged from the
     * organization, the school id comes from the profile, and the schedule, place, grades and
     * principals come from the form.
     */
    private void modifyClub(){
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("clubId", organization.getClubId());
        paramsMap.put("schoolId", teacher.getSchoolId());
        Log.e(TAG, "teacher.getSchoolId()"+teacher.getSchoolId());
        paramsMap.put("clubName", organization.getClubName());
        paramsMap.put("clubIcon", organization.getClubIcon());
        String[] week = null;
        // An empty list leaves the array null, and that null is what goes into the map.
        if(!CollectionUtils.isEmpty(select_listWeek)){
            week = new String[select_listWeek.size()];
            int i = 0;
            for (String s : select_listWeek) {
                week[i] = s;
                Log.e(TAG, "week[i]"+week[i]);
                i++;
            }

        }
        
        paramsMap.put("weekdayList", week);
        Log.e(TAG, "weekdayList:"+Arrays.toString(week));
        String[] grade = null;
        if(!CollectionUtils.isEmpty(select_listGrade)){
            grade = new String[select_listGrade.size()];
            int i = 0;
            for (String s : select_listGrade) {
                grade[i] = s;
                Log.e(TAG, "grade[i]"+grade[i]);
                i++;
            }

        }
        
        paramsMap.put("gradeList", grade);
        // Times are sent as the label text, in HH:mm:ss form, not taken from beginDate or endDate.
        paramsMap.put("beginTime", tvBeginTime.getText().toString());
        paramsMap.put("endTime", tvEndTime.getText().toString());
        paramsMap.put("place", etAddress.getText().toString());
        paramsMap.put("desc", organization.getDesc());
        int[] contact = null;
        // setClubTeacher builds this list with the signed-in teacher's id first, followed by the
        // extras.
        if(!CollectionUtils.isEmpty(select_listTeacher)){
            contact = new int[select_listTeacher.size()];
            int i = 0;
            for (Integer integer : select_listTeacher) {
                contact[i] = integer;
                Log.e(TAG, "contact[i]"+contact[i]);
                i++;
            }

        }
        
        paramsMap.put("contact", contact);
        // The body is a JSON object made from paramsMap; the access token travels in a header, not
        // in the body.
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request =
                new JsonObjectRequest(
                        Method.POST,
                        "https://server.example:21410/v1/teach/club/edit",
                        jsonObj,
                        new Response.Listener<JSONObject>() {
                            
                            @Override
                            public void onResponse(JSONObject response) {
                                // All four keys must be present: getString and getBoolean throw
                                // JSONException on a missing key, which leads to the server-error
                                // toast. errorCode and resultData are read only for that check.
                                try {
                                    response.getString("errorCode");
                                    boolean resultStatus = response.getBoolean("resultStatus");
                                    response.getString("resultData");
                                    String errorMessage = response.getString("errorMessage");
                                    if (!resultStatus){
                                        CommonUtils.showToast(EditClubActivity.this, errorMessage);
                                    } else {
                                        CommonUtils.showToast(EditClubActivity.this, "修改社团信息成功");
                                        //发送到社团详情页
                                        OrgDetailsActivity.procHandler.sendEmptyMessage(3);
                                        // Both static handlers are signalled before finishing. The
                                        // detail screen gets message 3 here and 4 after a freeze,
                                        // and the club list gets 1 in both cases.
                                        ClubMainFragment.handler.sendEmptyMessage(1);
                                        EditClubActivity.this.finish();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "publish announce failed.", e);
                                    CommonUtils.showToast(EditClubActivity.this, "服务器异常");
                                }
                                
                            }
                            
                        }, new Response.ErrorListener() {
                            
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Log.e(TAG, "pushish club failed.", e);
                                CommonUtils.showToast(EditClubActivity.this, "网络异常");
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders()
                            throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
                // The request runs on the inherited requestQueue, and the activity stays open
                // until a response arrives.
                requestQueue.add(request);
    }
    
    /**
     * Freezes the club by sending only its id with PUT; the response is read with the same four
     * keys as in modifyClub.
     */
    private void postBlockClub(){
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("clubId", organization.getClubId());
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request =
                new JsonObjectRequest(
                        Method.PUT,
                        "https://server.example:21410/v1/teach/club/freeze",
                        jsonObj,
                        new Response.Listener<JSONObject>() {
                            
                            @Override
                            public void onResponse(JSONObject response) {
                                //关闭冻结确认弹窗
                                quitDialog.dismiss();
                                try {
                                    response.getString("errorCode");
                                    boolean resultStatus = response.getBoolean("resultStatus");
                                    response.getString("resultData");
                                    String errorMessage = response.getString("errorMessage");
                                    if (!resultStatus){
                                        CommonUtils.showToast(EditClubActivity.this, errorMessage);
                                    } else {
                                        CommonUtils.showToast(EditClubActivity.this, "冻结社团信息成功");
                                        //发送到社团管理主页
                                        OrgDetailsActivity.procHandler.sendEmptyMessage(4);
                                        ClubMainFragment.handler.sendEmptyMessage(1);
                                        EditClubActivity.this.finish();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "publish announce failed.", e);
                                    CommonUtils.showToast(EditClubActivity.this, "服务器异常");
                                }
                                
                            }
                            
                        }, new Response.ErrorListener() {
                            
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                // The confirmation is dismissed on failure too, so the user must
                                // tap delete again to retry.
                                quitDialog.dismiss();
                                CommonUtils.showToast(EditClubActivity.this, "网络异常");
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders()
                            throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
                requestQueue.add(request);
    }
    
}
