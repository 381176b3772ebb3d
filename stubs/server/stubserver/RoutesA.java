// Stand-in of the app's REST server: the routes of area A (log in, profile, passwords, feedback, version check, the
// teacher list, the teacher's classes, school announcements, avatar, school info, questions and answers).
package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import stubserver.Rest.Call;
import stubserver.Rest.Fail;
import stubserver.State.Announcement;
import stubserver.State.Clazz;
import stubserver.State.Excellent;
import stubserver.State.Parent;
import stubserver.State.QaComment;
import stubserver.State.Question;
import stubserver.State.Teacher;
import stubserver.State.TeacherClass;

import static stubserver.Rest.OPEN;
import static stubserver.Rest.TOKEN;
import static stubserver.Rest.arr;
import static stubserver.Rest.obj;
import static stubserver.Rest.route;

final class RoutesA {
    private static final Random RANDOM = new Random();

    static void register() {
        route("POST", "/v1/teacher/login", OPEN, RoutesA::login);
        route("GET", "/v1/teacher/profile", TOKEN, RoutesA::profile);
        route("POST", "/v1/teach/pushpost", TOKEN, RoutesA::pushPost);
        route("GET", "/v1/teacher/validatecode", OPEN, RoutesA::validateCode);
        route("PUT", "/v1/teacher/resetpwd", OPEN, RoutesA::resetPassword);
        route("POST", "/v1/teacher/changepwd", TOKEN, RoutesA::changePassword);
        route("POST", "/v1/teach/feedback", TOKEN, RoutesA::feedback);
        route("POST", "/v1/common/versions/update", OPEN, RoutesA::versionUpdate);
        route("GET", "/v1/teacher/list", TOKEN, RoutesA::teacherList);
        route("GET", "/v1/teach/index", TOKEN, RoutesA::classIndex);
        route("GET", "/v1/teach/announcement", OPEN, RoutesA::announcements);  // the class screen sends no token
        route("PUT", "/v1/teacher/avatar", TOKEN, RoutesA::avatar);
        route("GET", "/v1/school/info", TOKEN, RoutesA::schoolInfo);
        route("GET", "/v1/teach/qa/list", TOKEN, RoutesA::questionList);
        route("GET", "/v1/teach/qa/favor/mine", TOKEN, RoutesA::myFavors);
        route("POST", "/v1/teach/qa/approve", TOKEN, RoutesA::approve);
        route("GET", "/v1/teach/qa/comments", TOKEN, RoutesA::comments);
        route("POST", "/v1/teach/qa/favor", TOKEN, RoutesA::favor);
        route("POST", "/v1/teach/qa/discuss", TOKEN, RoutesA::discuss);
        route("GET", "/qa/answer.html", OPEN, RoutesA::answerPage);
    }

    // the account is a phone number or a teacher number; the password MD5 is compared ignoring case
    private static Object login(Call c) {
        String phone = c.text("phoneNumber"), number = c.text("teacherNumber"), password = c.text("password");
        for (Teacher t : c.state.teachers) {
            boolean account = t.phoneNumber.equals(phone) || t.teacherNumber.equals(number);
            if (account && t.password.equalsIgnoreCase(password)) return c.state.newToken(t);
        }
        throw new Fail("账号或密码错误");
    }

    private static Object profile(Call c) {
        Teacher t = c.teacher;
        ObjectNode n = obj();
        n.put("accountId", t.teacherId);
        n.put("account", t.account);
        n.put("accessToken", c.token);
        n.put("nickname", t.nickname);
        n.put("avatar", t.avatar);
        n.put("contact", t.phoneNumber);
        n.put("schoolId", t.schoolId);
        n.put("school", c.state.school.school);
        String role = "TEACHER";
        ArrayNode classList = n.putArray("classList");
        for (TeacherClass tc : t.classList) {
            classList.addObject().put("classId", tc.classId).put("role", tc.role);
            if ("HEADTEACHER".equals(tc.role)) role = tc.role;
        }
        n.put("role", role);
        return n;
    }

    private static Object pushPost(Call c) {
        c.state.pushes.put(c.teacher.teacherId, c.body);
        return null;
    }

    private static Object validateCode(Call c) {
        String phone = c.query("phoneNumber");
        if (c.state.teacherByPhone(phone) == null) throw new Fail("该手机号码尚未注册");
        c.state.validateCodes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
        return null;
    }

    private static Object resetPassword(Call c) {
        String phone = c.text("phoneNumber");
        Teacher t = c.state.teacherByPhone(phone);
        if (t == null) throw new Fail("该手机号码尚未注册");
        String code = c.state.validateCodes.get(phone);
        if (code == null || !code.equals(c.text("validateCode"))) throw new Fail("验证码错误");
        t.password = c.text("password");
        c.state.validateCodes.remove(phone);
        return null;
    }

    private static Object changePassword(Call c) {
        if (!c.teacher.password.equalsIgnoreCase(c.text("oldPassword"))) throw new Fail("原密码错误");
        c.teacher.password = c.text("newPassword");
        return null;
    }

    // the app sends the suggestion URL-encoded
    private static Object feedback(Call c) {
        State.Feedback f = new State.Feedback();
        f.teacherId = c.teacher.teacherId;
        f.suggestion = URLDecoder.decode(c.text("suggestion"), StandardCharsets.UTF_8);
        f.time = Rest.now();
        c.state.feedbacks.add(f);
        return null;
    }

    // null when the app's versionName (sent as versionCode) is the current one
    private static Object versionUpdate(Call c) {
        State.Version v = c.state.version;
        if (v.versionName.equals(c.text("versionCode"))) return null;
        return obj().put("market", v.market).put("forceUpdate", v.forceUpdate)
                .put("updateLog", v.updateLog).put("downloadUrl", v.downloadUrl);
    }

    private static Object teacherList(Call c) {
        int schoolId = c.queryInt("schoolId");
        ArrayNode list = arr();
        for (Teacher t : c.state.teachers) {
            if (t.schoolId != schoolId) continue;
            list.addObject().put("accountId", t.teacherId).put("account", t.account)
                    .put("nickname", t.nickname).put("avatar", t.avatar);
        }
        return list;
    }

    // the token teacher's classes
    private static Object classIndex(Call c) {
        ArrayNode list = arr();
        for (TeacherClass tc : c.teacher.classList) {
            Clazz k = c.state.clazz(tc.classId);
            int parents = 0, unverified = 0;                          // parents using the app, and those waiting
            for (Parent p : c.state.parents) {
                State.Student s = c.state.student(p.studentId);
                if (s.classId == k.classId && "PASS".equals(p.checkState)) parents++;
                if (s.classId == k.classId && "WAIT".equals(p.checkState)) unverified++;
            }
            ObjectNode n = list.addObject();
            n.put("classId", k.classId);
            n.put("gradeId", k.gradeId);
            n.put("className", k.className);
            n.set("course", Rest.M.valueToTree(tc.course));
            n.putObject("phoneBook").put("groupId", k.groupId).put("studentNum", parents).put("unverifiedNum", unverified);
            RoutesB.dashboard(c.state, k.classId, n);
        }
        return list;
    }

    // ?type=SCHOOL&schoolId= or ?type=CLASS&...&classId=: a list of months, newest first, each with its announcements
    private static Object announcements(Call c) {
        String type = c.query("type");
        int schoolId = c.queryInt("schoolId"), classId = c.queryInt("classId");
        List<Announcement> found = new ArrayList<>();
        for (Announcement a : c.state.announcements) {
            if (!a.type.equals(type) || a.schoolId != schoolId) continue;
            if ("CLASS".equals(type) && a.classId != classId) continue;
            found.add(a);
        }
        found.sort(Comparator.comparing((Announcement a) -> a.announceTime).reversed());
        TreeMap<String, ArrayNode> months = new TreeMap<>(Comparator.reverseOrder());
        for (Announcement a : found) {
            Teacher t = c.state.teacher(a.teacherId);
            months.computeIfAbsent(a.announceTime.substring(0, 7), m -> arr()).addObject()
                    .put("announceId", a.announceId).put("announceTime", a.announceTime).put("message", a.message)
                    .put("announcer", t.nickname).put("announceIcon", t.avatar);
        }
        ArrayNode list = arr();
        months.forEach((month, items) -> list.addObject().put("month", month).set("announceList", items));
        return list;
    }

    private static Object avatar(Call c) {
        c.teacher.avatar = c.text("avatar");
        return null;
    }

    private static Object schoolInfo(Call c) {
        State.School s = c.state.school;
        if (s.schoolId != c.queryInt("schoolId")) throw new Fail("查询不到学校信息");
        ObjectNode n = obj();
        n.put("schoolId", s.schoolId);
        n.put("school", s.school);
        n.put("frontImage", s.frontImage);
        n.put("imageList", s.imageList);
        n.put("level", s.level);
        n.put("history", s.history);
        n.put("location", s.location);
        n.put("teachQuality", s.teachQuality);
        ArrayNode teachers = n.putArray("excellentTeachers");
        for (Excellent e : s.excellentTeachers) {
            Teacher t = c.state.teacher(e.teacherId);
            teachers.addObject().put("avatar", t.avatar).put("teacher", t.nickname)
                    .put("position", e.position).put("introduce", e.introduce);
        }
        return n;
    }

    // newest first; an empty page is null (the app says 没有更多数据 on null)
    private static Object questionList(Call c) {
        String keyword = c.query("keyword");
        List<Question> found = new ArrayList<>();
        for (Question q : c.state.questions) {
            if (keyword == null || q.title.contains(keyword) || q.description.contains(keyword)) found.add(q);
        }
        return questionPage(c, found);
    }

    private static Object myFavors(Call c) {
        List<Question> found = new ArrayList<>();
        for (Question q : c.state.questions) if (q.favors.contains(c.teacher.teacherId)) found.add(q);
        return questionPage(c, found);
    }

    private static Object questionPage(Call c, List<Question> found) {
        found.sort(Comparator.comparingInt((Question q) -> q.questionId).reversed());
        List<Question> page = Rest.page(found, c.queryInt("pageNo"), c.queryInt("pageSize"));
        if (page.isEmpty()) return null;
        ArrayNode list = arr();
        for (Question q : page) list.add(questionAck(c, q));
        return list;
    }

    private static ObjectNode questionAck(Call c, Question q) {
        Parent asker = c.state.parent(q.parentId);
        ObjectNode n = obj();
        n.put("questionId", q.questionId);
        n.put("avatar", asker.avatar);
        n.put("nickname", asker.nickname);
        n.put("title", q.title);
        n.put("description", q.description);
        n.put("commentCount", q.comments.size());
        if (q.answer == null) {
            n.putNull("answer");
        } else {
            n.putObject("answer")
                    .put("content", q.answer.content)
                    .put("teacherAvatar", q.answer.teacherAvatar)
                    .put("teacherName", q.answer.teacherName)
                    .put("teacherRank", q.answer.teacherRank)
                    .put("answerUrl", "https://family.example:21410/qa/answer.html?questionId=" + q.questionId)
                    .put("approvalCount", q.approvals.size())
                    .put("favorCount", q.favors.size())
                    .put("hasApproval", q.approvals.contains(c.teacher.teacherId))
                    .put("hasFavor", q.favors.contains(c.teacher.teacherId));
        }
        return n;
    }

    private static Question question(Call c) {
        Question q = c.state.question(c.number("questionId"));
        if (q == null) throw new Fail("问题不存在");
        return q;
    }

    // status "true" likes, "false" takes the like back; type ANSWER or COMMENT (with commentId)
    private static Object approve(Call c) {
        Question q = question(c);
        List<Integer> approvals = null;
        if ("COMMENT".equals(c.text("type"))) {
            for (QaComment m : q.comments) if (m.commentId == c.number("commentId")) approvals = m.approvals;
            if (approvals == null) throw new Fail("评论不存在");
        } else {
            if (q.answer == null) throw new Fail("该问题还没有回答");
            approvals = q.approvals;
        }
        mark(approvals, c.teacher.teacherId, c.flag("status"));
        return null;
    }

    private static Object favor(Call c) {
        mark(question(c).favors, c.teacher.teacherId, c.flag("status"));
        return null;
    }

    private static void mark(List<Integer> ids, int id, boolean on) {
        ids.remove((Integer) id);
        if (on) ids.add(id);
    }

    // newest first; an empty page is null
    private static Object comments(Call c) {
        Question q = c.state.question(c.queryInt("questionId"));
        if (q == null) throw new Fail("问题不存在");
        List<QaComment> all = new ArrayList<>(q.comments);
        all.sort(Comparator.comparingInt((QaComment m) -> m.commentId).reversed());
        List<QaComment> page = Rest.page(all, c.queryInt("pageNo"), c.queryInt("pageSize"));
        if (page.isEmpty()) return null;
        ArrayNode list = arr();
        for (QaComment m : page) {
            String avatar, nickname;
            if (m.parentId != 0) {
                Parent p = c.state.parent(m.parentId);
                avatar = p.avatar;
                nickname = p.nickname;
            } else {
                Teacher t = c.state.teacher(m.teacherId);
                avatar = t.avatar;
                nickname = t.nickname;
            }
            list.addObject().put("commentId", m.commentId).put("avatar", avatar).put("nickname", nickname)
                    .put("comment", m.comment).put("commentTime", m.commentTime)
                    .put("approvalCount", m.approvals.size()).put("hasApproval", m.approvals.contains(c.teacher.teacherId))
                    .put("replyContent", m.replyContent).put("replyTime", m.replyTime);
        }
        return list;
    }

    private static Object discuss(Call c) {
        Question q = question(c);
        int id = 0;
        for (Question each : c.state.questions) for (QaComment m : each.comments) id = Math.max(id, m.commentId);
        QaComment m = new QaComment();
        m.commentId = id + 1;
        m.teacherId = c.teacher.teacherId;
        m.comment = c.text("content");
        m.commentTime = Rest.now();
        q.comments.add(m);
        return null;
    }

    // the answer's page, shown in the app's WebView
    private static Object answerPage(Call c) {
        Question q = c.state.question(c.queryInt("questionId"));
        String title = q == null ? "" : q.title;
        String content = q == null || q.answer == null ? "暂无回答" : q.answer.content;
        return new Rest.Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3><p>" + content + "</p></body></html>");
    }
}
