// Stand-in of the app's REST server and OSS object storage: their state, in memory, loaded from stubs/server/seed.json
// (relative to the working dir, the project dir under surefire). Tests read and change it through the public fields.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class State {
    static final File SEED = new File("stubs/server/seed.json");

    // seeded
    public School school;
    public List<Grade> grades = new ArrayList<>();
    public List<Clazz> classes = new ArrayList<>();
    public List<Teacher> teachers = new ArrayList<>();
    public List<Student> students = new ArrayList<>();
    public List<Parent> parents = new ArrayList<>();
    public List<Club> clubs = new ArrayList<>();
    public List<Announcement> announcements = new ArrayList<>();
    public List<Question> questions = new ArrayList<>();
    public Version version;

    // written by requests
    public Map<String, Integer> tokens = new HashMap<>();         // accessToken -> teacherId
    public Map<String, String> validateCodes = new HashMap<>();   // phone -> the last code sent to it
    public Map<Integer, JsonNode> pushes = new HashMap<>();       // teacherId -> the last pushpost body
    public List<Feedback> feedbacks = new ArrayList<>();
    public Map<String, byte[]> objects = new HashMap<>();         // OSS "bucket/key" -> bytes
    public Map<String, Upload> uploads = new HashMap<>();         // OSS multipart uploads in progress, by uploadId

    static State load() {
        try {
            return Rest.M.readValue(SEED, State.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String newToken(Teacher t) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, t.teacherId);
        return token;
    }

    public Teacher teacherByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : teacher(id);
    }

    public Teacher teacher(int id) {
        for (Teacher t : teachers) if (t.teacherId == id) return t;
        return null;
    }

    public Teacher teacherByPhone(String phone) {
        for (Teacher t : teachers) if (t.phoneNumber.equals(phone)) return t;
        return null;
    }

    public Clazz clazz(int id) {
        for (Clazz c : classes) if (c.classId == id) return c;
        return null;
    }

    public Student student(int id) {
        for (Student s : students) if (s.studentId == id) return s;
        return null;
    }

    public Parent parent(int id) {
        for (Parent p : parents) if (p.parentId == id) return p;
        return null;
    }

    public Question question(int id) {
        for (Question q : questions) if (q.questionId == id) return q;
        return null;
    }

    public static class School {
        public int schoolId;
        public String school, level, history, location, teachQuality, frontImage;
        public String imageList;                                  // URLs joined by ";"
        public List<Excellent> excellentTeachers = new ArrayList<>();
    }

    public static class Excellent {
        public int teacherId;
        public String position, introduce;
    }

    public static class Grade {
        public int gradeId;
        public String gradeName;
    }

    public static class Clazz {
        public int classId, gradeId;
        public String className;
        public String groupId;                                    // chat group of the class contacts
    }

    public static class Teacher {
        public int teacherId, schoolId;                           // teacherId is the app's accountId
        public String teacherNumber, phoneNumber, account, nickname, avatar;
        public String password;                                   // MD5 hex
        public List<TeacherClass> classList = new ArrayList<>();
    }

    public static class TeacherClass {
        public int classId;
        public String role;                                       // HEADTEACHER or TEACHER
        public List<String> course = new ArrayList<>();           // what the teacher teaches there
    }

    public static class Student {
        public int studentId, classId;
        public String nickname, avatar;
    }

    public static class Parent {
        public int parentId, studentId;
        public String nickname, relation, avatar, phoneNumber;
        public String hxChat;                                     // chat id
        public String checkState;                                 // PASS or WAIT
    }

    public static class Club {
        public int clubId, schoolId;
        public String clubName, clubIcon, beginTime, endTime, place, desc;
        public List<String> weekdayList = new ArrayList<>();      // MON..SUN
        public List<String> gradeList = new ArrayList<>();        // 一年级..
        public List<Integer> contact = new ArrayList<>();         // teacherIds
        public boolean frozen;
        public List<ClubMember> members = new ArrayList<>();
    }

    public static class ClubMember {
        public int studentId;
        public String checkStatus;                                // PASS or WAIT
    }

    public static class Announcement {
        public int announceId, schoolId, gradeId, classId, teacherId;
        public String type;                                       // SCHOOL or CLASS
        public String message, announceTime;
    }

    public static class Question {
        public int questionId, parentId;
        public String title, description, askTime;
        public QaAnswer answer;
        public List<Integer> approvals = new ArrayList<>();       // teacherIds who like the answer
        public List<Integer> favors = new ArrayList<>();          // teacherIds who keep the question
        public List<QaComment> comments = new ArrayList<>();
    }

    public static class QaAnswer {
        public String content, teacherName, teacherRank, teacherAvatar;
    }

    public static class QaComment {
        public int commentId, parentId, teacherId;                // written by a parent or a teacher
        public String comment, commentTime, replyContent, replyTime;
        public List<Integer> approvals = new ArrayList<>();
    }

    public static class Version {
        public String versionName, updateLog, market, downloadUrl;
        public boolean forceUpdate;
    }

    public static class Feedback {
        public int teacherId;
        public String suggestion, time;
    }

    public static class Upload {
        public String bucket, key;
        public TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    // area B: homework items, the duty roster and bad records
    public List<Homework> homework = new ArrayList<>();
    public DutyTerm dutyTerm;
    public List<DutyStudent> duties = new ArrayList<>();
    public List<Event> events = new ArrayList<>();

    public static class Homework {
        public int homeworkId, classId, teacherId;
        public String course, question, picture;                  // picture: URLs joined by ";"
        public String dateAlias, hwBeginDate, hwEndDate;          // yyyy-MM-dd
    }

    public static class DutyTerm {
        public String beginDate;                                  // the Monday of week 1
        public int weeks;
    }

    public static class DutyStudent {
        public int classId, studentId;
        public String beginDate;                                  // the week's Monday
    }

    public static class Event {
        public int eventId, classId, teacherId;
        public String eventTitle, eventAddr, eventTime, detail;
        public List<Integer> involvedPerson = new ArrayList<>();  // studentIds
    }

    // area C: the class circle (class photo, red flowers, weekly and family tasks), parent requests, growth albums
    public Map<Integer, String> classPhotos = new HashMap<>();    // classId -> photo URL
    public Map<Integer, Integer> redFlowers = new HashMap<>();    // studentId -> red-flower score
    public List<WeekTask> weekTasks = new ArrayList<>();          // a class's task of the week
    public List<FamilyTask> familyTasks = new ArrayList<>();
    public List<GrowthAlbum> growthAlbums = new ArrayList<>();
    public Map<Integer, String> checkOpinions = new HashMap<>();  // parentId -> the opinion the teacher checked it with

    public static class WeekTask {
        public int classId;
        public String taskName, taskIcon;
        public List<TaskLog> taskLogs = new ArrayList<>();
    }

    public static class TaskLog {                                 // a student's finished weekly task
        public int taskLogId, studentId;
        public String detail, finishDate;
        public String splendid;                                   // photo URLs joined by ";"
        public List<String> favorNames = new ArrayList<>();       // who liked it; a teacher as nickname + " 老师"
        public List<WeekComment> comments = new ArrayList<>();
    }

    public static class WeekComment {
        public String nickname, comment;
    }

    public static class FamilyTask {                              // a student's family tasks finished on a day
        public int studentId;
        public int daysAgo;                                       // the day, counted back from today
        public List<LoveTask> tasks = new ArrayList<>();
    }

    public static class LoveTask {
        public String name, index;
    }

    public static class GrowthAlbum {                             // a student's photos of a semester
        public int studentId;
        public String semester;
        public List<AlbumPhoto> photoList = new ArrayList<>();
    }

    public static class AlbumPhoto {
        public String photo, uploadDate;
    }

    // area E: club album and roll call
    public List<ClubPicture> clubPictures = new ArrayList<>();
    public List<RollCall> rollCalls = new ArrayList<>();          // a club's activity sessions, past and to come

    public static class ClubPicture {
        public int pictureId, clubId;
        public String actDate, pictureUrl;                        // actDate yyyy-MM-dd
    }

    public static class RollCall {
        public int callRecId, clubId;
        public String date;                                       // yyyy-MM-dd HH:mm:ss
        public Map<Integer, String> calls = new HashMap<>();      // studentId -> PRESENT or ABSENT
    }
}
