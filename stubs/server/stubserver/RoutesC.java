// Stand-in of the app's REST server: the routes of area C (the class circle with its red-flower ranking, weekly and
// family tasks, the parent contacts, parent requests and the student's page).
package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubserver.Rest.Call;
import stubserver.Rest.Fail;
import stubserver.State.AlbumPhoto;
import stubserver.State.FamilyTask;
import stubserver.State.GrowthAlbum;
import stubserver.State.LoveTask;
import stubserver.State.Parent;
import stubserver.State.Student;
import stubserver.State.TaskLog;
import stubserver.State.TeacherClass;
import stubserver.State.WeekComment;
import stubserver.State.WeekTask;

import static stubserver.Rest.TOKEN;
import static stubserver.Rest.arr;
import static stubserver.Rest.obj;
import static stubserver.Rest.route;

final class RoutesC {

    static void register() {
        route("GET", "/v1/teach/class/index", TOKEN, RoutesC::classCircle);
        route("GET", "/v1/teach/score/rank", TOKEN, RoutesC::rank);
        route("GET", "/v1/teach/week/finish", TOKEN, RoutesC::weekFinish);
        route("POST", "/v1/teach/week/favor", TOKEN, RoutesC::weekFavor);
        route("POST", "/v1/teach/week/comment", TOKEN, RoutesC::weekComment);
        route("GET", "/v1/teach/today/task", TOKEN, RoutesC::todayTask);
        route("GET", "/v1/class/phonebook", TOKEN, RoutesC::phoneBook);
        route("GET", "/v1/teach/kinship/unverified", TOKEN, RoutesC::unverified);
        route("POST", "/v1/teach/kinship/verify", TOKEN, RoutesC::verify);
        route("GET", "/v1/teach/student/profile", TOKEN, RoutesC::studentProfile);
        route("DELETE", "/v1/teach/student/delete", TOKEN, RoutesC::deleteStudent);
    }

    // the class's latest notice, its top student, and who finished the weekly task and today's family tasks
    private static Object classCircle(Call c) {
        int classId = c.queryInt("classId");
        ObjectNode n = obj();
        n.put("classPhoto", c.state.classPhotos.get(classId));
        State.Announcement latest = null;
        for (State.Announcement a : c.state.announcements) {
            if ("CLASS".equals(a.type) && a.classId == classId
                    && (latest == null || a.announceTime.compareTo(latest.announceTime) > 0)) latest = a;
        }
        if (latest != null) n.putObject("announcement").put("name", latest.message);
        ArrayNode ranks = rank(c);
        if (ranks.size() > 0) n.putObject("top").put("nickname", ranks.get(0).get("nickname").asText())
                .put("score", ranks.get(0).get("score").asInt());
        List<Student> week = new ArrayList<>(), family = new ArrayList<>();
        WeekTask task = weekTask(c, classId);
        if (task != null) for (TaskLog l : task.taskLogs) week.add(c.state.student(l.studentId));
        for (FamilyTask f : c.state.familyTasks) {
            Student s = c.state.student(f.studentId);
            if (s.classId == classId && f.daysAgo == 0) family.add(s);
        }
        n.set("weekTask", finishers(week));
        n.set("familyTask", finishers(family));
        return n;
    }

    private static ObjectNode finishers(List<Student> students) {
        ObjectNode n = obj().put("finishCount", String.valueOf(students.size()));
        ArrayNode users = n.putArray("userInfo");
        for (Student s : students) users.addObject().put("avatar", s.avatar);
        return n;
    }

    // the class's students by red flowers, most first
    private static ArrayNode rank(Call c) {
        int classId = c.queryInt("classId");
        List<Student> students = new ArrayList<>();
        for (Student s : c.state.students) if (s.classId == classId) students.add(s);
        students.sort((a, b) -> score(c, b) - score(c, a));
        ArrayNode list = arr();
        for (Student s : students) {
            int rank = list.size() + 1;
            list.addObject().put("rank", rank).put("avatar", s.avatar).put("nickname", s.nickname).put("score", score(c, s));
        }
        return list;
    }

    private static int score(Call c, Student s) {
        return c.state.redFlowers.getOrDefault(s.studentId, 0);
    }

    private static WeekTask weekTask(Call c, int classId) {
        for (WeekTask t : c.state.weekTasks) if (t.classId == classId) return t;
        return null;
    }

    private static TaskLog taskLog(Call c, int taskLogId) {
        for (WeekTask t : c.state.weekTasks) for (TaskLog l : t.taskLogs) if (l.taskLogId == taskLogId) return l;
        throw new Fail("任务记录不存在");
    }

    private static String teacherName(Call c) {
        return c.teacher.nickname + " 老师";
    }

    // null when the class has no weekly task
    private static Object weekFinish(Call c) {
        WeekTask t = weekTask(c, c.queryInt("classId"));
        if (t == null) return null;
        ObjectNode n = obj().put("taskName", t.taskName).put("taskIcon", t.taskIcon);
        ArrayNode logs = n.putArray("taskLogs");
        for (TaskLog l : t.taskLogs) {
            Student s = c.state.student(l.studentId);
            ObjectNode log = logs.addObject().put("taskLogId", l.taskLogId).put("avatar", s.avatar)
                    .put("nickname", s.nickname).put("detail", l.detail).put("finishDate", l.finishDate)
                    .put("splendid", l.splendid).put("favor", l.favorNames.size())
                    .put("favorStatus", l.favorNames.contains(teacherName(c)));
            log.set("favorNames", Rest.M.valueToTree(l.favorNames));
            log.set("comments", Rest.M.valueToTree(l.comments));
        }
        return n;
    }

    private static Object weekFavor(Call c) {
        TaskLog l = taskLog(c, c.number("taskLogId"));
        l.favorNames.remove(teacherName(c));
        if (c.flag("favorStatus")) l.favorNames.add(teacherName(c));
        return null;
    }

    private static Object weekComment(Call c) {
        WeekComment m = new WeekComment();
        m.nickname = teacherName(c);
        m.comment = c.text("comment");
        taskLog(c, c.number("taskLogId")).comments.add(m);
        return null;
    }

    // ?today= is empty for today, else yyyy-M-d
    private static Object todayTask(Call c) {
        String today = c.query("today");
        LocalDate day = today == null || today.isEmpty() ? LocalDate.now()
                : LocalDate.parse(today, DateTimeFormatter.ofPattern("yyyy-M-d"));
        int classId = c.queryInt("classId");
        ArrayNode list = arr();
        for (FamilyTask f : c.state.familyTasks) {
            Student s = c.state.student(f.studentId);
            if (s.classId != classId || !LocalDate.now().minusDays(f.daysAgo).equals(day)) continue;
            ObjectNode n = list.addObject().put("avatar", s.avatar).put("nickname", s.nickname);
            ArrayNode tasks = n.putArray("familyTask");
            for (LoveTask t : f.tasks) tasks.addObject().put("name", t.name).put("index", t.index);
        }
        return list;
    }

    // the class's teachers and its verified parents
    private static Object phoneBook(Call c) {
        int classId = c.queryInt("classId");
        ObjectNode n = obj();
        ArrayNode teachers = n.putArray("teachers");
        for (State.Teacher t : c.state.teachers) {
            for (TeacherClass tc : t.classList) {
                if (tc.classId == classId) teachers.addObject().put("accountId", t.teacherId)
                        .put("nickname", t.nickname).put("avatar", t.avatar).put("phoneNumber", t.phoneNumber);
            }
        }
        ArrayNode classmates = n.putArray("classmates");
        for (Parent p : c.state.parents) {
            if (c.state.student(p.studentId).classId != classId || !"PASS".equals(p.checkState)) continue;
            classmates.addObject().put("studentId", p.studentId).put("nickname", p.nickname).put("avatar", p.avatar)
                    .put("hxChat", p.hxChat).put("phoneNumber", p.phoneNumber);
        }
        return n;
    }

    // the parents waiting for the class's teacher to check them; kinshipId is the parentId
    private static Object unverified(Call c) {
        int classId = c.queryInt("classId");
        ArrayNode list = arr();
        for (Parent p : c.state.parents) {
            Student s = c.state.student(p.studentId);
            if (s.classId != classId || !"WAIT".equals(p.checkState)) continue;
            list.addObject().put("kinshipId", p.parentId).put("guardian", s.nickname + p.relation + " " + p.nickname)
                    .put("avatar", p.avatar);
        }
        return list;
    }

    // checkState PASS or REJECT
    private static Object verify(Call c) {
        Parent p = c.state.parent(c.number("kinshipId"));
        if (p == null || !"WAIT".equals(p.checkState)) throw new Fail("该申请已处理");
        p.checkState = c.text("checkState");
        c.state.checkOpinions.put(p.parentId, c.text("checkOpinion"));
        return null;
    }

    // the student with the first verified parent's phone and chat id, the weekly-task photos and the growth album
    private static Object studentProfile(Call c) {
        Student s = c.state.student(c.queryInt("studentId"));
        if (s == null) throw new Fail("学生不存在");
        ObjectNode n = obj().put("nickname", s.nickname).put("avatar", s.avatar);
        for (Parent p : c.state.parents) {
            if (p.studentId == s.studentId && "PASS".equals(p.checkState)) {
                n.put("phoneNumber", p.phoneNumber).put("hxChat", p.hxChat);
                break;
            }
        }
        List<String> photos = new ArrayList<>();
        for (WeekTask t : c.state.weekTasks) for (TaskLog l : t.taskLogs) if (l.studentId == s.studentId) photos.add(l.splendid);
        n.put("splendid", String.join(";", photos));
        ObjectNode album = n.putObject("growthAlbum");
        ArrayNode pictures = album.putArray("pictures");
        int count = 0;
        for (GrowthAlbum g : c.state.growthAlbums) {
            if (g.studentId != s.studentId) continue;
            ObjectNode picture = pictures.addObject().put("semester", g.semester);
            ArrayNode photoList = picture.putArray("photoList");
            for (AlbumPhoto a : g.photoList) photoList.addObject().put("photo", a.photo).put("uploadDate", a.uploadDate);
            count += g.photoList.size();
        }
        album.put("pictureNum", count);
        return n;
    }

    // takes a student out of the class
    private static Object deleteStudent(Call c) {
        int classId = c.queryInt("classId");
        Student s = c.state.student(c.queryInt("studentId"));
        if (s == null || s.classId != classId) throw new Fail("该学生不在本班");
        s.classId = 0;
        return null;
    }
}
