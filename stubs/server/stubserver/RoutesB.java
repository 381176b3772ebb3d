// Stand-in of the app's REST server: the routes of area B (a class's homework, duty roster, class announcements, bad
// records and students) and the class dashboard's fields of /v1/teach/index.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Rest.Call;
import stubserver.Rest.Fail;
import stubserver.State.Announcement;
import stubserver.State.DutyStudent;
import stubserver.State.Event;
import stubserver.State.Homework;
import stubserver.State.Student;

import static stubserver.Rest.TOKEN;
import static stubserver.Rest.arr;
import static stubserver.Rest.obj;
import static stubserver.Rest.route;

final class RoutesB {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

    static void register() {
        route("GET", "/v2/teach/homework/today", TOKEN, RoutesB::todayHomework);
        route("DELETE", "/v1/teach/homework/delete", TOKEN, RoutesB::deleteHomework);
        route("POST", "/v2/teach/homework/alias", TOKEN, RoutesB::homeworkAlias);
        route("POST", "/v1/teach/homework/edit", TOKEN, RoutesB::editHomework);
        route("GET", "/v2/teach/homework/list", TOKEN, RoutesB::homeworkHistory);
        route("GET", "/v1/teach/duty/history", TOKEN, RoutesB::dutyHistory);
        route("POST", "/v1/teach/duty/student", TOKEN, RoutesB::dutyStudent);
        route("POST", "/v1/teach/announcement/edit", TOKEN, RoutesB::publishAnnouncement);
        route("GET", "/v1/teach/event/list", TOKEN, RoutesB::events);
        route("POST", "/v1/teach/event/edit", TOKEN, RoutesB::addEvent);
        route("GET", "/v1/class/students", TOKEN, RoutesB::students);
    }

    /** The dashboard's fields of one class in /v1/teach/index. */
    static void dashboard(State s, int classId, ObjectNode n) {
        String today = LocalDate.now().toString();
        n.put("newHomework", !todays(s, classId).isEmpty());
        boolean announce = false;
        for (Announcement a : s.announcements) {
            if ("CLASS".equals(a.type) && a.classId == classId && a.announceTime.compareTo(today) >= 0) announce = true;
        }
        n.put("newAnnounce", announce);
        Student onDuty = onDuty(s, classId, weekOf(s, LocalDate.now()));
        if (onDuty != null) n.put("onDuty", onDuty.nickname);
        // class moments: the latest finisher of the class's weekly task, and how many finished it today
        State.TaskLog latest = null;
        String task = null;
        int finishedToday = 0;
        for (State.WeekTask w : s.weekTasks) {
            if (w.classId != classId) continue;
            for (State.TaskLog l : w.taskLogs) {
                if (latest == null || l.finishDate.compareTo(latest.finishDate) > 0) {
                    latest = l;
                    task = w.taskName;
                }
                if (l.finishDate.startsWith(today)) finishedToday++;
            }
        }
        n.putObject("classMoment").put("latestMsg", latest == null ? "" : s.student(latest.studentId).nickname + "完成了" + task)
                .put("unreadMsg", finishedToday);
    }

    // "2016-1-5" or "2016-01-05" to yyyy-MM-dd
    private static String day(String value) {
        return value == null ? null : LocalDate.parse(value, DAY).toString();
    }

    // the class's items whose days include today (no begin day: up to the end day), in the order they were added
    private static List<Homework> todays(State s, int classId) {
        String today = LocalDate.now().toString();
        List<Homework> found = new ArrayList<>();
        for (Homework h : s.homework) {
            if (h.classId == classId && (h.hwBeginDate == null || h.hwBeginDate.compareTo(today) <= 0)
                    && h.hwEndDate.compareTo(today) >= 0) found.add(h);
        }
        return found;
    }

    private static ArrayNode questions(List<Homework> items) {
        ArrayNode list = arr();
        for (Homework h : items) {
            list.addObject().put("homeworkId", h.homeworkId).put("question", h.question).put("picture", h.picture);
        }
        return list;
    }

    // with nothing today: today's weekday as the alias and today as the days
    private static Object todayHomework(Call c) {
        List<Homework> found = todays(c.state, c.queryInt("classId"));
        LocalDate today = LocalDate.now();
        Homework last = found.isEmpty() ? null : found.get(found.size() - 1);
        ObjectNode n = obj();
        n.put("dateAlias", last == null ? today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.CHINA) : last.dateAlias);
        n.put("hwBeginDate", last == null ? today.toString() : last.hwBeginDate);
        n.put("hwEndDate", last == null ? today.toString() : last.hwEndDate);
        n.set("question", questions(found));
        return n;
    }

    private static Object deleteHomework(Call c) {
        int id = c.queryInt("homeworkId");
        c.state.homework.removeIf(h -> h.homeworkId == id);
        return null;
    }

    // an empty end day means a single day
    private static Object homeworkAlias(Call c) {
        String begin = day(c.text("hwBeginDate")), end = day(c.text("hwEndDate"));
        for (JsonNode id : c.body.path("homeworkIds")) {
            for (Homework h : c.state.homework) {
                if (h.homeworkId != id.asInt()) continue;
                h.dateAlias = c.text("dateAlias");
                h.hwBeginDate = begin;
                h.hwEndDate = end == null ? begin : end;
            }
        }
        return null;
    }

    // homeworkId 0 adds an item; an edit changes only its text and pictures (the edit screen knows no days)
    private static Object editHomework(Call c) {
        int id = c.number("homeworkId");
        Homework h = null;
        if (id == 0) {
            h = new Homework();
            for (Homework each : c.state.homework) h.homeworkId = Math.max(h.homeworkId, each.homeworkId);
            h.homeworkId++;
            h.classId = c.number("classId");
            h.teacherId = c.teacher.teacherId;
            h.course = c.text("course");
            h.dateAlias = c.text("dateAlias");
            h.hwBeginDate = day(c.text("hwBeginDate"));
            h.hwEndDate = day(c.text("hwEndDate"));
            c.state.homework.add(h);
        } else {
            for (Homework each : c.state.homework) if (each.homeworkId == id) h = each;
            if (h == null) throw new Fail("作业不存在");
        }
        h.question = c.text("question");
        h.picture = c.text("picture");
        return null;
    }

    // the class's items grouped by alias and days, newest first
    private static Object homeworkHistory(Call c) {
        int classId = c.queryInt("classId");
        List<Homework> items = new ArrayList<>();
        for (Homework h : c.state.homework) if (h.classId == classId) items.add(h);
        items.sort(Comparator.comparing((Homework h) -> h.hwBeginDate).reversed());
        Map<String, List<Homework>> groups = new LinkedHashMap<>();
        for (Homework h : items) {
            groups.computeIfAbsent(h.dateAlias + "|" + h.hwBeginDate + "|" + h.hwEndDate, k -> new ArrayList<>()).add(h);
        }
        ArrayNode list = arr();
        for (List<Homework> g : Rest.page(new ArrayList<>(groups.values()), c.queryInt("pageNo"), c.queryInt("pageSize"))) {
            Homework h = g.get(0);
            list.addObject().put("dateAlias", h.dateAlias).put("hwBeginDate", h.hwBeginDate).put("hwEndDate", h.hwEndDate)
                    .set("question", questions(g));
        }
        return list;
    }

    // the Monday of the roster week that holds the day
    private static LocalDate weekOf(State s, LocalDate day) {
        LocalDate begin = LocalDate.parse(s.dutyTerm.beginDate);
        return begin.plusWeeks(Math.floorDiv(ChronoUnit.DAYS.between(begin, day), 7));
    }

    private static Student onDuty(State s, int classId, LocalDate monday) {
        for (DutyStudent d : s.duties) {
            if (d.classId == classId && d.beginDate.equals(monday.toString())) return s.student(d.studentId);
        }
        return null;
    }

    private static Object dutyHistory(Call c) {
        int classId = c.queryInt("classId");
        LocalDate begin = LocalDate.parse(c.state.dutyTerm.beginDate);
        ArrayNode list = arr();
        for (int week = 1; week <= c.state.dutyTerm.weeks; week++) {
            LocalDate monday = begin.plusWeeks(week - 1);
            ObjectNode n = list.addObject().put("week", week)
                    .put("beginDate", monday.toString()).put("endDate", monday.plusDays(6).toString());
            Student s = onDuty(c.state, classId, monday);
            if (s != null) n.put("studentId", s.studentId).put("name", s.nickname).put("avatar", s.avatar);
        }
        ObjectNode n = obj();
        n.set("onDutyList", list);
        return n;
    }

    private static Object dutyStudent(Call c) {
        DutyStudent d = new DutyStudent();
        d.classId = c.number("classId");
        d.studentId = c.number("studentId");
        d.beginDate = day(c.text("beginDate"));
        c.state.duties.removeIf(each -> each.classId == d.classId && each.beginDate.equals(d.beginDate));
        c.state.duties.add(d);
        return null;
    }

    private static Object publishAnnouncement(Call c) {
        Announcement a = new Announcement();
        for (Announcement each : c.state.announcements) a.announceId = Math.max(a.announceId, each.announceId);
        a.announceId++;
        a.type = "CLASS";
        a.schoolId = c.number("schoolId");
        a.gradeId = c.number("gradeId");
        a.classId = c.number("classId");
        a.teacherId = c.teacher.teacherId;
        a.message = c.text("message");
        a.announceTime = c.text("announceTime");
        c.state.announcements.add(a);
        return null;
    }

    // newest first; allegedPersonal names the students involved
    private static Object events(Call c) {
        int classId = c.queryInt("classId");
        List<Event> found = new ArrayList<>();
        for (Event e : c.state.events) if (e.classId == classId) found.add(e);
        found.sort(Comparator.comparing((Event e) -> e.eventTime).reversed());
        ArrayNode list = arr();
        for (Event e : Rest.page(found, c.queryInt("pageNo"), c.queryInt("pageSize"))) {
            List<String> names = new ArrayList<>();
            for (int id : e.involvedPerson) names.add(c.state.student(id).nickname);
            list.addObject().put("eventTitle", e.eventTitle).put("eventAddr", e.eventAddr).put("eventTime", e.eventTime)
                    .put("allegedPersonal", String.join(",", names)).put("detail", e.detail);
        }
        return list;
    }

    // the request names no class: it is the class of the students involved
    private static Object addEvent(Call c) {
        Event e = new Event();
        for (Event each : c.state.events) e.eventId = Math.max(e.eventId, each.eventId);
        e.eventId++;
        e.teacherId = c.teacher.teacherId;
        e.eventTitle = c.text("eventTitle");
        e.eventAddr = c.text("eventAddr");
        e.eventTime = c.text("eventTime");
        e.detail = c.text("detail");
        for (JsonNode id : c.body.path("involvedPerson")) e.involvedPerson.add(id.asInt());
        e.classId = c.state.student(e.involvedPerson.get(0)).classId;
        c.state.events.add(e);
        return null;
    }

    private static Object students(Call c) {
        int classId = c.queryInt("classId");
        ArrayNode list = arr();
        for (Student s : c.state.students) {
            if (s.classId == classId) list.addObject().put("studentId", s.studentId).put("name", s.nickname).put("avatar", s.avatar);
        }
        return list;
    }
}
