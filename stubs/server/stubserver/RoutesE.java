// Stand-in of the app's REST server: the routes of area E (a club's activity album and its roll calls).
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import stubserver.Rest.Call;
import stubserver.State.Club;
import stubserver.State.ClubMember;
import stubserver.State.ClubPicture;
import stubserver.State.RollCall;
import stubserver.State.Student;

import static stubserver.Rest.TOKEN;
import static stubserver.Rest.arr;
import static stubserver.Rest.obj;
import static stubserver.Rest.route;

final class RoutesE {

    static void register() {
        route("GET", "/v1/teach/club/moment", TOKEN, RoutesE::album);
        route("GET", "/v1/teach/club/act/date", TOKEN, RoutesE::actDates);
        route("POST", "/v1/teach/club/moment/add", TOKEN, RoutesE::addPictures);
        route("DELETE", "/v1/teach/club/moment/delete", TOKEN, RoutesE::deletePictures);
        route("GET", "/v1/teach/club/rollcall", TOKEN, RoutesE::rollCalls);
        route("GET", "/v1/teach/club/uncall", TOKEN, c -> members(c, null));
        route("GET", "/v1/teach/club/absent", TOKEN, c -> members(c, "ABSENT"));
        route("GET", "/v1/teach/club/present", TOKEN, c -> members(c, "PRESENT"));
        route("POST", "/v1/teach/club/checkin", TOKEN, RoutesE::checkIn);
    }

    // years, newest first, each with its days, newest first, each with its pictures
    private static Object album(Call c) {
        int clubId = c.queryInt("clubId");
        TreeMap<String, TreeMap<String, ArrayNode>> years = new TreeMap<>(Comparator.reverseOrder());
        for (ClubPicture p : c.state.clubPictures) {
            if (p.clubId != clubId) continue;
            years.computeIfAbsent(p.actDate.substring(0, 4), y -> new TreeMap<>(Comparator.reverseOrder()))
                    .computeIfAbsent(p.actDate, d -> arr()).addObject()
                    .put("pictureId", p.pictureId).put("pictureUrl", p.pictureUrl);
        }
        ArrayNode list = arr();
        years.forEach((year, days) -> {
            ArrayNode daily = list.addObject().put("year", year).putArray("dailyPictures");
            days.forEach((date, pictures) -> daily.addObject().put("date", date).put("count", pictures.size())
                    .set("pictures", pictures));
        });
        return list;
    }

    // the days of the club's sessions that have begun, newest first
    private static Object actDates(Call c) {
        List<String> days = new ArrayList<>();
        for (RollCall r : sessions(c.state, c.queryInt("clubId"))) {
            String day = r.date.substring(0, 10);
            if (r.date.compareTo(Rest.now()) <= 0 && !days.contains(day)) days.add(day);
        }
        return Rest.M.valueToTree(days);
    }

    private static Object addPictures(Call c) {
        int next = 1;
        for (ClubPicture p : c.state.clubPictures) next = Math.max(next, p.pictureId + 1);
        for (JsonNode url : c.body.path("pictures")) {
            ClubPicture p = new ClubPicture();
            p.pictureId = next++;
            p.clubId = c.number("clubId");
            p.actDate = c.text("actDate");
            p.pictureUrl = url.asText();
            c.state.clubPictures.add(p);
        }
        return null;
    }

    // ?pictureId=3,7
    private static Object deletePictures(Call c) {
        List<String> ids = List.of(c.query("pictureId").split(","));
        c.state.clubPictures.removeIf(p -> ids.contains(String.valueOf(p.pictureId)));
        return null;
    }

    // the club's sessions, newest first; absent counts the members not yet called too
    private static Object rollCalls(Call c) {
        Club k = RoutesD.club(c, c.queryInt("clubId"));
        ArrayNode list = arr();
        for (RollCall r : sessions(c.state, k.clubId)) {
            int present = (int) r.calls.values().stream().filter("PRESENT"::equals).count();
            list.addObject().put("callRecId", r.callRecId).put("date", r.date)
                    .put("weekday", RoutesD.LABELS.get(LocalDate.parse(r.date.substring(0, 10)).getDayOfWeek().ordinal()))
                    .put("present", present).put("hasCall", !r.calls.isEmpty())
                    .put("absent", students(c.state, k).size() - present);
        }
        return list;
    }

    // the club's members at a session: not yet called (remark null), or called with this remark
    private static Object members(Call c, String remark) {
        RollCall r = rollCall(c.state, c.queryInt("callRecId"));
        ArrayNode list = arr();
        for (Student s : students(c.state, RoutesD.club(c, c.queryInt("clubId")))) {
            String call = r.calls.get(s.studentId);
            if (remark == null ? call != null : !remark.equals(call)) continue;
            list.addObject().put("memberId", s.studentId).put("nickname", s.nickname).put("avatar", s.avatar);
        }
        return list;
    }

    private static Object checkIn(Call c) {
        rollCall(c.state, c.number("callRecId")).calls.put(c.number("studentId"), c.text("remark"));
        return null;
    }

    // the club's members (those let in)
    private static List<Student> students(State state, Club k) {
        List<Student> list = new ArrayList<>();
        for (ClubMember m : k.members) if ("PASS".equals(m.checkStatus)) list.add(state.student(m.studentId));
        return list;
    }

    private static List<RollCall> sessions(State state, int clubId) {
        List<RollCall> list = new ArrayList<>();
        for (RollCall r : state.rollCalls) if (r.clubId == clubId) list.add(r);
        list.sort(Comparator.comparing((RollCall r) -> r.date).reversed());
        return list;
    }

    private static RollCall rollCall(State state, int id) {
        for (RollCall r : state.rollCalls) if (r.callRecId == id) return r;
        return null;
    }
}
