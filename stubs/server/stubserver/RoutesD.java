// Stand-in of the app's REST server: the routes of area D (clubs: the teacher's own, the school's, detail, create and
// edit, freeze, members, their approval, a member's detail and removal). Weekdays are kept as codes MON..SUN and served
// as the labels 周一..周日, which the app matches and shows.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Rest.Call;
import stubserver.Rest.Fail;
import stubserver.State.Club;
import stubserver.State.ClubMember;
import stubserver.State.Teacher;

import static stubserver.Rest.TOKEN;
import static stubserver.Rest.arr;
import static stubserver.Rest.obj;
import static stubserver.Rest.route;

final class RoutesD {
    private static final List<String> CODES = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    static final List<String> LABELS = Arrays.asList("周一", "周二", "周三", "周四", "周五", "周六", "周日");

    static void register() {
        route("GET", "/v1/teach/club/index", TOKEN, RoutesD::index);
        route("GET", "/v1/teach/club/list", TOKEN, RoutesD::list);
        route("GET", "/v1/teach/club/detail", TOKEN, RoutesD::detail);
        route("POST", "/v1/teach/club/edit", TOKEN, RoutesD::edit);
        route("PUT", "/v1/teach/club/freeze", TOKEN, RoutesD::freeze);
        route("GET", "/v1/teach/club/member", TOKEN, RoutesD::members);
        route("POST", "/v1/teach/club/member/verify", TOKEN, RoutesD::verify);
        route("GET", "/v1/teach/club/member/info", TOKEN, RoutesD::memberInfo);
        route("DELETE", "/v1/teach/club/member/delete", TOKEN, RoutesD::deleteMember);
    }

    // the token teacher's clubs (those naming the teacher as a contact); totalNum counts the school's clubs
    private static Object index(Call c) {
        ArrayNode own = arr();
        int total = 0;
        for (Club k : c.state.clubs) {
            if (k.frozen || k.schoolId != c.teacher.schoolId) continue;
            total++;
            if (!k.contact.contains(c.teacher.teacherId)) continue;
            own.addObject().put("clubId", k.clubId).put("clubIcon", k.clubIcon).put("clubName", k.clubName)
                    .put("weekdays", String.join(" ", labels(k))).put("beginTime", k.beginTime).put("endTime", k.endTime)
                    .put("imageCount", c.state.clubPictures.stream().filter(p -> p.clubId == k.clubId).count())
                    .put("memberCount", count(k, "PASS")).put("newMember", count(k, "WAIT"));
        }
        ObjectNode n = obj();
        n.set("ownClub", own);
        n.put("totalNum", total);
        return n;
    }

    // the school's clubs that are not frozen, by clubId
    private static Object list(Call c) {
        List<Club> found = new ArrayList<>();
        for (Club k : c.state.clubs) if (!k.frozen && k.schoolId == c.queryInt("schoolId")) found.add(k);
        ArrayNode list = arr();
        for (Club k : Rest.page(found, c.queryInt("pageNo"), c.queryInt("pageSize"))) list.add(organization(c, k));
        return list;
    }

    private static Object detail(Call c) {
        return organization(c, club(c, c.queryInt("clubId")));
    }

    // allowStatus: the token teacher runs the club
    private static ObjectNode organization(Call c, Club k) {
        ObjectNode n = obj();
        n.put("clubId", k.clubId).put("clubIcon", k.clubIcon).put("clubName", k.clubName)
                .put("grades", String.join(" ", k.gradeList)).put("weekdays", String.join(" ", labels(k)))
                .put("beginTime", k.beginTime).put("endTime", k.endTime).put("memberCount", count(k, "PASS"))
                .put("place", k.place).put("desc", k.desc).put("allowStatus", k.contact.contains(c.teacher.teacherId));
        ArrayNode contacts = n.putArray("contact");
        for (int id : k.contact) {
            Teacher t = c.state.teacher(id);
            contacts.addObject().put("teacherId", id).put("teacher", t.nickname).put("phoneNumber", t.phoneNumber);
        }
        n.set("gradeList", Rest.M.valueToTree(k.gradeList));
        n.set("weekdayList", Rest.M.valueToTree(labels(k)));
        return n;
    }

    // clubId 0 opens a new club, any other changes that club
    private static Object edit(Call c) {
        Club k;
        if (c.number("clubId") == 0) {
            k = new Club();
            for (Club each : c.state.clubs) k.clubId = Math.max(k.clubId, each.clubId);
            k.clubId++;
            k.schoolId = c.number("schoolId");
            c.state.clubs.add(k);
        } else {
            k = club(c, c.number("clubId"));
        }
        k.clubName = c.text("clubName");
        k.clubIcon = c.text("clubIcon");
        k.beginTime = c.text("beginTime");
        k.endTime = c.text("endTime");
        k.place = c.text("place");
        k.desc = c.text("desc");
        k.weekdayList = new ArrayList<>();
        k.gradeList = new ArrayList<>();
        k.contact = new ArrayList<>();
        for (JsonNode v : c.body.path("weekdayList")) k.weekdayList.add(v.asText());
        for (JsonNode v : c.body.path("gradeList")) k.gradeList.add(v.asText());
        for (JsonNode v : c.body.path("contact")) k.contact.add(v.asInt());
        return null;
    }

    private static Object freeze(Call c) {
        club(c, c.number("clubId")).frozen = true;
        return null;
    }

    // ?clubId=&checkStatus=PASS or WAIT; a member is a student, memberId its studentId
    private static Object members(Call c) {
        ArrayNode list = arr();
        for (ClubMember m : club(c, c.queryInt("clubId")).members) {
            if (m.checkStatus.equals(c.query("checkStatus"))) list.add(member(c, m.studentId));
        }
        return list;
    }

    // checkStatus PASS admits the waiting member, REJECT drops the request
    private static Object verify(Call c) {
        Club k = club(c, c.number("clubId"));
        ClubMember m = member(k, c.number("memberId"));
        if ("PASS".equals(c.text("checkStatus"))) m.checkStatus = "PASS";
        else k.members.remove(m);
        return null;
    }

    // the phone is the student's first parent's; attendance counts come from the club's roll calls
    private static Object memberInfo(Call c) {
        int clubId = c.queryInt("clubId");
        ClubMember m = member(club(c, clubId), c.queryInt("memberId"));
        String phone = null;
        for (State.Parent p : c.state.parents) if (p.studentId == m.studentId && phone == null) phone = p.phoneNumber;
        int present = 0, absent = 0;
        for (State.RollCall r : c.state.rollCalls) {
            if (r.clubId != clubId) continue;
            if ("PRESENT".equals(r.calls.get(m.studentId))) present++;
            if ("ABSENT".equals(r.calls.get(m.studentId))) absent++;
        }
        return member(c, m.studentId).put("presentTimes", present).put("absentTimes", absent).put("phoneNumber", phone);
    }

    private static Object deleteMember(Call c) {
        Club k = club(c, c.queryInt("clubId"));
        k.members.remove(member(k, c.queryInt("memberId")));
        return null;
    }

    // the app shows gradeName + className, so className is the class's name without its grade
    private static ObjectNode member(Call c, int studentId) {
        State.Student s = c.state.student(studentId);
        State.Clazz k = c.state.clazz(s.classId);
        String grade = "";
        for (State.Grade g : c.state.grades) if (g.gradeId == k.gradeId) grade = g.gradeName;
        String name = k.className.startsWith(grade) ? k.className.substring(grade.length()) : k.className;
        return obj().put("memberId", s.studentId).put("nickname", s.nickname).put("avatar", s.avatar)
                .put("gradeName", grade).put("className", name);
    }

    private static ClubMember member(Club k, int studentId) {
        for (ClubMember m : k.members) if (m.studentId == studentId) return m;
        throw new Fail("该成员不存在");
    }

    static Club club(Call c, int clubId) {
        for (Club k : c.state.clubs) if (k.clubId == clubId) return k;
        throw new Fail("社团不存在");
    }

    private static int count(Club k, String status) {
        int n = 0;
        for (ClubMember m : k.members) if (m.checkStatus.equals(status)) n++;
        return n;
    }

    private static List<String> labels(Club k) {
        List<String> labels = new ArrayList<>();
        for (String code : k.weekdayList) labels.add(LABELS.get(CODES.indexOf(code)));
        return labels;
    }
}
