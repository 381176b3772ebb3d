/*
 * Collects the second step of a three-step club setup: grades, weekdays, begin and end times, a
 * place and extra responsible teachers. It writes them into the ClubRequestParam received from the
 * previous screen and hands that on to AddClubThreeActivity. Grade and weekday picking share one
 * bottom dialog and one ListView; isSelectGrade records which adapter is attached, so item taps
 * and the save button update the matching map. Ticks are kept in maps keyed by label and only
 * become the select_ lists and label text when the dialog's save is pressed. Teachers come back
 * from SelectPrincipalActivity through onActivityResult, and the logged-in teacher's account id is
 * put at the front of the contact list.
 */
package com.veldavio.familyforteacher.ui.club;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.veldavio.familyforteacher.bean.ClubRequestParam;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class AddClubSecondActivity extends BaseActivity {

    private static final String TAG = AddClubSecondActivity.class.getSimpleName();

    /**
     * Any message delivered to this handler finishes the activity. It is reassigned in onCreate,
     * so it always points at the most recently created instance.
     */
    public static Handler handler;

    private ListView lvCheckGrade;
    private ListView lvTeacher;

    private Dialog selectDialog;
    private LinearLayout llGrade, llWeek, llBeginTime, llEndTime, llAddTeacher;
    private TextView tvGrade, tvWeek, tvBeginTime, tvEndTime, tvTeacher;
    private EditText etAddress;

    private List<String> listGrade = new ArrayList<>();
    private List<String> listWeek = new ArrayList<>();

    private CommonAdapter<String> adapterGrade, adapterWeek;
    private CommonAdapter<ClubPrincipal> adapterClubTeacher;

    /**
     * Keys are labels from listGrade or listWeek. True means ticked, false means unticked after a
     * toggle, and an absent key means never tapped. Insertion order is the order of each label's
     * first tap, and saving follows that order rather than list order.
     */
    private LinkedHashMap<String, Boolean> mSelectGradeMap = new LinkedHashMap<>(); //年级集合
    private LinkedHashMap<String, Boolean> mSelectWeekMap = new LinkedHashMap<>(); //星期集合
    private List<ClubPrincipal> clubTeacherList = new ArrayList<>();//社团负责老师集合
    /**
     * Keyed by account id, this map is passed to SelectPrincipalActivity so it can show the
     * current picks. It is rebuilt from scratch from each returned result.
     */
    private LinkedHashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<>(); //社团负责老师id集合

    private TimePickerView pvTime;
    /**
     * One TimePickerView serves both time fields; this flag, set just before the picker is shown,
     * decides which field the picked time lands in.
     */
    private boolean isBeginTime = true;
    /**
     * True while the shared dialog is showing grades, false while it shows weekdays. The item
     * click handler and setTextForGradeOrWeek both branch on it.
     */
    private boolean isSelectGrade = true;

    /**
     * Filled only when the dialog is saved: grade labels as shown, and weekdays as three-letter
     * codes such as "MON".
     */
    private List<String> select_listGrade = new ArrayList<>();
    private List<String> select_listWeek = new ArrayList<>();

    /**
     * Account ids sent as the club contacts, with the logged-in teacher's id placed first.
     */
    private List<Integer> select_listTeacher = new ArrayList<>();

    private Teacher teacher;
    private ClubRequestParam clubRequestParam;
    /**
     * Kept only for the begin/end order check; the formatted label texts are what get sent.
     */
    private Date beginDate, endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_club_second);
        // The stored teacher profile supplies both the nickname label and the account id that is
        // always added to the contacts.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        clubRequestParam = (ClubRequestParam) getIntent().getSerializableExtra("clubRequestParam");
        // The order matters: initViews finds lvTeacher and lvCheckGrade, which initAdapter then
        // wires up. initDatas fills the option lists before the adapters are built over them.
        initViews();
        initDatas();
        initAdapter();
        handler = new Handler(){
            public void handleMessage(Message msg) {
                finish();
            };
        };
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        showClassText(true);
        setClassName("(2/3)");
        setClassNameColor(R.color.z4);
        showOperatorText(true);
        setHeadTitle("新建社团");
        setOperatorText("下一步");
        setOperatorOnClickListener(this);
        // The dialog cannot be dismissed by touching outside it, so the only way out is tvSave,
        // which also commits the ticks.
        selectDialog = new Dialog(this, R.style.customDialog_bottom);
        selectDialog.setContentView(R.layout.dialog_select_grade);
        selectDialog.setCanceledOnTouchOutside(false);
        // The save button lives in the dialog, not the activity layout, but it still routes to
        // this activity's onClick under id tvSave.
        View viewSave = selectDialog.findViewById(R.id.tvSave);
        viewSave.setOnClickListener(this);
        lvCheckGrade = (ListView) selectDialog.findViewById(R.id.lvGrade);
        llBeginTime = (LinearLayout) findViewById(R.id.lyBeginTime);
        llEndTime = (LinearLayout) findViewById(R.id.lyEndTime);
        llGrade = (LinearLayout) findViewById(R.id.lyGrade);
        llWeek = (LinearLayout) findViewById(R.id.lyWeek);
        llAddTeacher = (LinearLayout) findViewById(R.id.lyAddTeacher);
        llAddTeacher.setOnClickListener(this);
        llWeek.setOnClickListener(this);
        llGrade.setOnClickListener(this);
        llEndTime.setOnClickListener(this);
        llBeginTime.setOnClickListener(this);
        tvGrade = (TextView) findViewById(R.id.tvGrade);
        tvWeek = (TextView) findViewById(R.id.tvWeek);
        tvBeginTime = (TextView) findViewById(R.id.tvBeginTime);
        tvEndTime = (TextView) findViewById(R.id.tvEndTime);
        etAddress = (EditText) findViewById(R.id.etAddress);
        tvTeacher = (TextView) findViewById(R.id.tvTeacher);
        if(!StringUtils.isEmpty(teacher.getNickname())){
            tvTeacher.setText(teacher.getNickname());
        }
        lvTeacher = (ListView) findViewById(R.id.lvTeacher);
        // The picker offers hours and minutes only, starts at the current time, and does not wrap
        // around.
        pvTime = new TimePickerView(this, TimePickerView.Type.HOURS_MINS);
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(false);
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Both labels use the HH:mm:ss pattern, so the hour always has two digits; a
                // morning pick of 8:05 shows as "08:05:" followed by the seconds held in the
                // picked Date.
                if(isBeginTime){
                    beginDate = date;
                    tvBeginTime.setText(DateTimeUtils.getInstance().DateToString(date, "HH:mm:ss"));
                }else{
                    endDate = date;
                    tvEndTime.setText(DateTimeUtils.getInstance().DateToString(date, "HH:mm:ss"));
                }
                pvTime.dismiss();
            }
        });
    }

    /**
     * 初始化星期和年级选项
     */
    private void initDatas() {
        if(listWeek == null){
            listWeek = new ArrayList<>();
        }
        // This order fixes the row positions that the dialog's item click uses as an index into
        // listWeek.
        listWeek.add("周一");
        listWeek.add("周二");
        listWeek.add("周三");
        listWeek.add("周四");
        listWeek.add("周五");
        listWeek.add("周六");
        listWeek.add("周日");
        if(listGrade == null){
            listGrade = new ArrayList<>();
        }

        // Grade rows are indexed the same way, by position in listGrade.
        listGrade.add("一年级");
        listGrade.add("二年级");
        listGrade.add("三年级");
        listGrade.add("四年级");
        listGrade.add("五年级");
        listGrade.add("六年级");

    }

    private void initAdapter() {
        // The tick icon shows only when the map holds true for the row's label. Absent or false
        // values hide it with INVISIBLE, which keeps the row's layout unchanged.
        adapterGrade = new CommonAdapter<String>(this, listGrade, R.layout.listview_item_select_grade) {
            @Override
            public void convert(ViewHolder holder, String s) {
                holder.setText(R.id.tvWeek, s);
                ImageView ivSelect = holder.getView(R.id.ivSelect);
                if (mSelectGradeMap.get(s) != null){
                    if(mSelectGradeMap.get(s)) {
                        Log.e(TAG, "mSelectMap.get(participant.getStudentId()");
                        ivSelect.setVisibility(View.VISIBLE);
                    }else {
                        ivSelect.setVisibility(View.INVISIBLE);
                    }
                }else {
                    ivSelect.setVisibility(View.INVISIBLE);
                }
            }
        };

        // Same tick rendering as the grade adapter, but read from mSelectWeekMap.
        adapterWeek = new CommonAdapter<String>(this, listWeek, R.layout.listview_item_select_grade) {
            @Override
            public void convert(ViewHolder holder, String s) {
                holder.setText(R.id.tvWeek, s);
                ImageView ivSelect = holder.getView(R.id.ivSelect);
                if (mSelectWeekMap.get(s) != null){
                    if(mSelectWeekMap.get(s)) {
                        Log.e(TAG, "mSelectMap.get(participant.getStudentId()");
                        ivSelect.setVisibility(View.VISIBLE);
                    }else {
                        ivSelect.setVisibility(View.INVISIBLE);
                    }
                }else {
                    ivSelect.setVisibility(View.INVISIBLE);
                }
            }
        };

        // Starts with no rows; onActivityResult supplies the picked teachers later.
        adapterClubTeacher = new CommonAdapter<ClubPrincipal>(this, new ArrayList<ClubPrincipal>(), R.layout.listview_item_club_teacher) {
            @Override
            public void convert(ViewHolder holder, ClubPrincipal clubPrincipal) {
                holder.setText(R.id.tvTeacherName, clubPrincipal.getNickname());
            }
        };

        lvTeacher.setAdapter(adapterClubTeacher);
        // Tapping a listed teacher removes that teacher from mSelectMap, clubTeacherList and
        // select_listTeacher, then hides the list once it is empty. The immediate return is
        // required: after mSelectMap.remove the key-set iterator must not be advanced, or it
        // throws ConcurrentModificationException.
        lvTeacher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSelectMap != null){
                    Set<Integer> set = mSelectMap.keySet();
                    Iterator<Integer> iter = set.iterator();
                    while (iter.hasNext()) {
                        Integer key = iter.next();
                        if(clubTeacherList.get(position).getAccountId() == key){
                            mSelectMap.remove(key);
                            clubTeacherList.remove(position);
                            // key is an Integer, so this calls remove(Object) and drops the first
                            // matching id by value, not the element at an index.
                            select_listTeacher.remove(key);
                            adapterClubTeacher.setData(clubTeacherList);
                            adapterClubTeacher.notifyDataSetChanged();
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

        // Position i indexes listGrade or listWeek depending on the mode. Each tap toggles the
        // label: absent becomes true, true becomes false, and false becomes true.
        lvCheckGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(isSelectGrade){
                    if (mSelectGradeMap.get(listGrade.get(i)) != null){
                        if(mSelectGradeMap.get(listGrade.get(i))) {
                            mSelectGradeMap.put(listGrade.get(i), false);
                        }else {
                            mSelectGradeMap.put(listGrade.get(i), true);
                        }
                    }else {
                        mSelectGradeMap.put(listGrade.get(i), true);
                    }
                    adapterGrade.notifyDataSetChanged();
                }else{
                    if (mSelectWeekMap.get(listWeek.get(i)) != null){
                        if(mSelectWeekMap.get(listWeek.get(i))) {
                            mSelectWeekMap.put(listWeek.get(i), false);
                        }else {
                            mSelectWeekMap.put(listWeek.get(i), true);
                        }
                    }else {
                        mSelectWeekMap.put(listWeek.get(i), true);
                    }
                    adapterWeek.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles clicks for every view that registered this activity as its listener, including
        // the header's operator text and the dialog's save button.
        switch (v.getId()){
            case R.id.lyGrade:
                isSelectGrade = true;
                // Re-attaching the adapter is what switches the shared dialog list between grades
                // and weekdays. The notify call refreshes the ticks from the map.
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
                pvTime.show();
                break;

            case R.id.lyEndTime:
                isBeginTime = false;
                pvTime.show();
                break;

            case R.id.lyAddTeacher:
                // The current picks go along so the selection screen can pre-mark them; the result
                // is handled in onActivityResult.
                Intent intent = new Intent(this, SelectPrincipalActivity.class);
                intent.putExtra("mSelectMap", mSelectMap);
                startActivityForResult(intent, RequestCode.SELECT_TEACHER_FORRESULT);
                break;

            // Checks run in order, and the first failure shows a toast and returns without moving
            // to the next screen.
            case R.id.tvOperator:
                // These checks read the label texts, not the selection lists. Each save rewrites its
                // label, so a save with nothing ticked empties it.
                if(StringUtils.isEmpty(tvGrade.getText().toString())){
                    CommonUtils.showToast(this, "年级为必选项");
                    return;
                }

                if(StringUtils.isEmpty(tvWeek.getText().toString())){
                    CommonUtils.showToast(this, "日期为必选项");
                    return;
                }

                if(StringUtils.isEmpty(tvBeginTime.getText().toString())){
                    CommonUtils.showToast(this, "开始时间为必选项");
                    return;
                }

                if(StringUtils.isEmpty(tvEndTime.getText().toString())){
                    CommonUtils.showToast(this, "结束时间为必选项");
                    return;
                }

                // Times are compared only when both have been picked in this session. before is
                // strict, so equal begin and end times pass.
                if(endDate != null && beginDate != null) {
                    if (endDate.before(beginDate)){
                        CommonUtils.showToast(this, "结束时间不能在开始时间之前");
                        return;
                    }
                }

                if(StringUtils.isEmpty(etAddress.getText().toString())){
                    CommonUtils.showToast(this, "地点为必填项");
                    return;
                }

                if(StringUtils.isEmpty(etAddress.getText().toString())){
                    CommonUtils.showToast(this, "负责老师为必选项");
                    return;
                }

                Intent mIntent = new Intent(this, AddClubThreeActivity.class);

                // Times and place are sent exactly as the label and field texts. Grades and
                // weekdays are sent from the lists built when the dialog was saved.
                clubRequestParam.setBeginTime(tvBeginTime.getText().toString());
                clubRequestParam.setEndTime(tvEndTime.getText().toString());
                clubRequestParam.setPlace(etAddress.getText().toString());
                clubRequestParam.setGradeList(select_listGrade);
                clubRequestParam.setWeekdayList(select_listWeek);

                // If the logged-in teacher's id is not already present, it is inserted at index 0.
                // For example, [12, 15] becomes [7, 12, 15] for account id 7.
                if(select_listTeacher != null) {
                    if(!select_listTeacher.contains(teacher.getAccountId())) {
                        select_listTeacher.add(0, teacher.getAccountId());
                    }
                }
                clubRequestParam.setContact(select_listTeacher);

                // The same mutated param object travels to the third step, and this activity stays
                // on the stack.
                mIntent.putExtra("clubRequestParam", clubRequestParam);
                startActivity(mIntent);

                break;

            // Dismissing the dialog and then rebuilding the label and list is the only point where
            // ticks take effect.
            case R.id.tvSave:
                selectDialog.dismiss();
                setTextForGradeOrWeek();
                break;

            default:
                break;
        }
    }

    /**
     * 保存选择的年级和星期
     */
    private void setTextForGradeOrWeek() {
        // Each save rebuilds the list for the current mode from scratch. The inner loop over the
        // option list means only known labels are added. Every ticked label is followed by a
        // space: tapping 三年级 and then 一年级 yields "三年级 一年级 ", which keeps first-tap order and ends
        // with a trailing space.
        if(isSelectGrade){
            String gradeStr = "";
            if (mSelectGradeMap != null){
                if(select_listGrade == null){
                    select_listGrade = new ArrayList<>();
                }else{
                    select_listGrade.clear();
                }
                // Unticked entries stay in the map as false and are skipped here. A label that is
                // unticked and ticked again keeps its original position.
                Set<String> set = mSelectGradeMap.keySet();
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(mSelectGradeMap.get(key)) {
                        for(String grade : listGrade){
                            if(grade.equals(key)){
                                gradeStr = gradeStr + grade + " ";
                                select_listGrade.add(grade);
                            }
                        }
                    }
                }
            }

            tvGrade.setText(gradeStr);
        }else{
            // Mirrors the grade branch, but the list receives day codes while the label keeps the
            // Chinese names.
            String weekStr = "";
            if (mSelectWeekMap != null){
                if(select_listWeek == null){
                    select_listWeek = new ArrayList<>();
                }else{
                    select_listWeek.clear();
                }
                Set<String> set = mSelectWeekMap.keySet();
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(mSelectWeekMap.get(key)) {
                        for(String day : listWeek){
                            if(day.equals(key)){
                                weekStr = weekStr + day + " ";
                                // Each weekday label is turned into its three-letter code; for
                                // example, ticking 周三 adds "WED" to select_listWeek and "周三 " to
                                // the label.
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
        // Only the teacher selection request is handled. A null data intent leaves the current
        // teachers untouched.
        switch (requestCode) {
            case RequestCode.SELECT_TEACHER_FORRESULT:
                if (data != null) {
                    // The returned list replaces the displayed one. The map and id list are then
                    // rebuilt from it, with the logged-in teacher's id first and the picks after
                    // it in returned order; own id 7 and picks 12 and 15 give [7, 12, 15].
                    clubTeacherList = (List<ClubPrincipal>) data.getSerializableExtra("selectClubTeacherList");
                    if (mSelectMap != null) {
                        mSelectMap.clear();
                    } else {
                        mSelectMap = new LinkedHashMap<>();
                    }

                    if(select_listTeacher == null) {
                        select_listTeacher = new ArrayList<>();
                        select_listTeacher.add(teacher.getAccountId());
                    }else{
                        select_listTeacher.clear();
                        select_listTeacher.add(teacher.getAccountId());
                    }

                    // An empty result only hides the teacher list, while the map and the id list
                    // keep just the logged-in teacher.
                    if (!CollectionUtils.isEmpty(clubTeacherList)) {
                        for (int i = 0; i < clubTeacherList.size(); i++) {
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
                break;
            default:
                break;
        }
    }
}
