/*
 * TisStubServer - a small working stand-in for the dispatch server (NOT the real server, which cannot
 * be had). It answers the *.php web services the app posts to under REST_BASE_URL, and serves
 * version.txt / update.apk for SoftwareUpgrade. Its data lives in memory, seeded on each start() from
 * stubs/seed.txt (or the file named by -Dtis.stub.seed); it keeps what it is sent and answers from
 * what it holds. Each handled request prints one line: "<service> <what was stored/returned>".
 * Listens on 127.0.0.1 only. JDK only, Java 8 syntax.
 *   CLI:   cd /work/main && java stubs/TisStubServer.java [port, default 8088] [seed file]
 *   Tests: TisStubServer oServer = TisStubServer.start(0); ... oServer.port() ... oServer.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TisStubServer implements HttpHandler {

    // ---- data held by the server (seeded, then changed by the requests)
    public final List<Map<String, String>> users = syncList();
    public final List<Map<String, String>> importers = syncList();
    public final Map<String, String> statusTypes = Collections.synchronizedMap(new LinkedHashMap<String, String>()); // id -> name
    public final List<Map<String, String>> jobs = syncList();
    public final Map<String, String> documents = Collections.synchronizedMap(new LinkedHashMap<String, String>()); // name -> html
    public final List<Map<String, String>> messages = syncList(); // msgSync.php keys, "status" kept current
    public String version = "";
    public byte[] updateFile = new byte[0];

    // ---- what arrived
    public final List<Map<String, String>> logs = syncList();
    public final Map<String, Map<String, String>> dvirs = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>()); // DVIRNo -> header (+ completion) fields
    public final Map<String, List<Map<String, String>>> dvirItems = Collections.synchronizedMap(new LinkedHashMap<String, List<Map<String, String>>>());
    public final List<Map<String, String>> jobStatusChanges = syncList();
    public final List<Map<String, String>> puDelStatusChanges = syncList();
    public final Map<String, byte[]> uploadedFiles = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final List<Map<String, String>> tracking = syncList();
    public final List<Map<String, String>> geofenceNotices = syncList();

    private HttpServer oServer;
    private String sNote = "";

    private static final String[] USER_KEYS = {"id", "username", "first_name", "last_name", "company_name", "email_address", "title", "image_name"};
    private static final String[] IMPORTER_KEYS = {"id", "name", "address_line", "address_line2", "city", "state", "zip"};
    private static final String[] JOB_KEYS = {"job_id", "date_time", "job_status_id", "status_name", "assigned_id", "manifest_num", "container_num",
            "delivery_address_line1", "delivery_address_line2", "delivery_city", "delivery_state", "delivery_postal_code",
            "pickup_address_line1", "pickup_address_line2", "pickup_city", "pickup_state", "pickup_postal_code",
            "username", "importer_id", "importer_name", "job_num", "pickup_order_doc_name", "pickup_date_time", "delivery_date_time"};
    private static final String[] MSG_KEYS = {"id", "from_user_name", "from_user_full_name", "to_user_name", "to_user_full_name", "msg_date", "title", "message", "status"};

    public static void main(String[] args) throws IOException {
        if (args.length > 1) System.setProperty("tis.stub.seed", args[1]);
        TisStubServer oStub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("TisStubServer (stand-in dispatch server) on http://127.0.0.1:" + oStub.port() + "/");
    }

    /** Starts a server with fresh data from the seed file; port 0 takes any free port. */
    public static TisStubServer start(int iPort) throws IOException {
        TisStubServer oStub = new TisStubServer();
        oStub.loadSeed(System.getProperty("tis.stub.seed", "stubs/seed.txt"));
        oStub.oServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
        oStub.oServer.createContext("/", oStub);
        oStub.oServer.start();
        return oStub;
    }

    public int port() {
        return oServer.getAddress().getPort();
    }

    public void stop() {
        oServer.stop(0);
    }

    // ================================================================ seed

    private void loadSeed(String sPath) throws IOException {
        Map<String, String[]> oHeaders = new LinkedHashMap<String, String[]>();
        for (String sLine : Files.readAllLines(Paths.get(sPath), StandardCharsets.UTF_8)) {
            if (sLine.trim().isEmpty()) continue;
            if (sLine.startsWith("#")) {
                String sHead = sLine.substring(1).trim().split(" ")[0];
                if (sHead.contains("|")) oHeaders.put(sHead.substring(0, sHead.indexOf('|')), sHead.split("\\|"));
                continue;
            }
            String[] aCols = sLine.split("\\|", -1);
            String[] aHead = oHeaders.get(aCols[0]);
            if (aHead == null) throw new IOException("seed row before its header: " + sLine);
            Map<String, String> oRow = new LinkedHashMap<String, String>();
            for (int i = 1; i < aHead.length; i++) oRow.put(aHead[i], i < aCols.length ? aCols[i] : "");
            switch (aCols[0]) {
                case "user": users.add(oRow); break;
                case "importer": importers.add(oRow); break;
                case "status": statusTypes.put(oRow.get("id"), oRow.get("name")); break;
                case "job": jobs.add(oRow); break;
                case "doc": documents.put(oRow.get("name"), oRow.get("html")); break;
                case "msg": messages.add(oRow); break;
                case "version": version = oRow.get("text"); break;
                case "update": updateFile = oRow.get("content").getBytes(StandardCharsets.UTF_8); break;
                default: throw new IOException("unknown seed row type: " + sLine);
            }
        }
        for (Map<String, String> oJob : jobs) {
            double dDays = Double.parseDouble(oJob.remove("days"));
            oJob.put("date_time", gmt(dDays, 0));
            oJob.put("pickup_date_time", gmt(dDays, 2));
            oJob.put("delivery_date_time", gmt(dDays, 5));
            oJob.put("assigned_id", field(findUser(oJob.get("username")), "id"));
            oJob.put("importer_name", field(findBy(importers, "id", oJob.get("importer_id")), "name"));
        }
        List<Map<String, String>> oSeeded = new ArrayList<Map<String, String>>(messages);
        messages.clear();
        for (Map<String, String> oRow : oSeeded) {
            messages.add(message(oRow.get("id"), oRow.get("from_user_name"), fullName(oRow.get("from_user_name")), oRow.get("to_user_name"),
                    fullName(oRow.get("to_user_name")), gmt(Double.parseDouble(oRow.get("days")), 0), oRow.get("title"), oRow.get("message"), oRow.get("status")));
        }
    }

    // ================================================================ requests

    @Override
    public synchronized void handle(HttpExchange oExchange) throws IOException {
        String sPath = oExchange.getRequestURI().getPath();
        String sService = sPath.substring(sPath.lastIndexOf('/') + 1);
        byte[] aBody = readAll(oExchange.getRequestBody());
        String sBody = new String(aBody, StandardCharsets.UTF_8);
        Map<String, String> oForm = form(sBody);
        if (oExchange.getRequestURI().getRawQuery() != null) oForm.putAll(form(oExchange.getRequestURI().getRawQuery()));
        byte[] aReply;
        int iCode = 200;
        sNote = "";
        try {
            String sReply;
            switch (sService) {
                case "isOnline.php": sReply = "success"; sNote = "answered success"; break;
                case "doLogin.php": sReply = doLogin(oForm); break;
                case "userSync.php": sReply = userSync(oForm); break;
                case "importerSync.php": sReply = importerSync(oForm); break;
                case "updUserInfoWS.php": sReply = updUserInfo(oForm); break;
                case "getChallengeItems.php": sReply = challengeItems(jsonObject(sBody)); break;
                case "checkChallengeAnswers.php": sReply = checkChallengeAnswers(flat(jsonObject(sBody))); break;
                case "inslogsWS.php": sReply = insLogs(JsonReader.parse(sBody)); break;
                case "insDVIRWS.php": sReply = insDVIR(jsonObject(sBody)); break;
                case "updJobStatusWS.php": sReply = updJobStatus(flat(jsonObject(sBody))); break;
                case "UpdPUDelStatusWS.php": sReply = updPUDelStatus(flat(jsonObject(sBody))); break;
                case "UploadDVIRPic.php":
                case "UploadSigFiles.php":
                case "UploadUserPic.php":
                case "UploadDBFile.php": sReply = upload(oExchange.getRequestHeaders().getFirst("Content-Type"), aBody); break;
                case "msgSync.php": sReply = msgSync(oForm); break;
                case "insMsgWS.php": sReply = insMsg(flat(jsonObject(sBody))); break;
                case "updMsgStatusWS.php": sReply = updMsgStatus(flat(jsonObject(sBody))); break;
                case "jobSync.php": sReply = jobSync(oForm); break;
                case "getPODoc.php": sReply = poDoc(oForm); break;
                case "jobStatusTypeSync.php": sReply = statusTypeSync(oForm); break;
                case "jobCoordsSync.php": sReply = jobCoordsSync(oForm); break;
                case "insJobTrackingWS.php": sReply = store(tracking, flat(jsonObject(sBody)), "tracking record"); break;
                case "geofenceNoticeWS.php": sReply = store(geofenceNotices, flat(jsonObject(sBody)), "geofence notice"); break;
                case "version.txt": sReply = version; sNote = "returned version " + version; break;
                case "update.apk": sReply = null; sNote = "returned " + updateFile.length + " bytes"; break;
                default: sReply = "FAIL"; iCode = 404; sNote = "unknown service, answered 404"; break;
            }
            aReply = sReply == null ? updateFile : sReply.getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            iCode = 400;
            aReply = "FAIL".getBytes(StandardCharsets.UTF_8);
            sNote = "bad request (" + ex + "), answered 400 FAIL";
        }
        System.out.println(sService + " " + sNote);
        oExchange.getResponseHeaders().set("Content-Type", sService.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html; charset=utf-8");
        oExchange.sendResponseHeaders(iCode, aReply.length == 0 ? -1 : aReply.length);
        OutputStream oOut = oExchange.getResponseBody();
        oOut.write(aReply);
        oOut.close();
    }

    private String doLogin(Map<String, String> oForm) {
        Map<String, String> oUser = findUser(oForm.get("userName"));
        if (oUser == null || !oUser.get("password").equals(oForm.get("password"))) {
            sNote = "refused " + oForm.get("userName") + ": returned []";
            return "[]";
        }
        Map<String, String> oOut = pick(oUser, USER_KEYS);
        oOut.put("password", oUser.get("password"));
        sNote = "returned user " + oUser.get("username");
        return JsonWriter.write(Collections.singletonList(oOut));
    }

    private String userSync(Map<String, String> oForm) {
        List<Map<String, String>> oOut = above(users, oForm.get("lastId"), USER_KEYS);
        sNote = "returned " + oOut.size() + " users with id > " + oForm.get("lastId");
        return JsonWriter.write(oOut);
    }

    private String importerSync(Map<String, String> oForm) {
        List<Map<String, String>> oOut = above(importers, oForm.get("lastId"), IMPORTER_KEYS);
        sNote = "returned " + oOut.size() + " importers with id > " + oForm.get("lastId");
        return JsonWriter.write(oOut);
    }

    private String updUserInfo(Map<String, String> oForm) {
        Map<String, String> oUser = findUser(oForm.get("userID"));
        if (oUser == null) {
            sNote = "unknown user " + oForm.get("userID") + ", answered FAIL";
            return "FAIL";
        }
        String[][] aMap = {{"firstName", "first_name"}, {"lastName", "last_name"}, {"emailAddress", "email_address"}, {"title", "title"},
                {"imageName", "image_name"}, {"password", "password"}, {"acceptedUsagePolicy", "accepted_usage_policy"}};
        for (String[] aPair : aMap) {
            String sValue = oForm.get(aPair[0]);
            if (sValue != null && !sValue.isEmpty()) oUser.put(aPair[1], sValue);
        }
        sNote = "stored profile of " + oUser.get("username") + ": " + oUser.get("first_name") + " " + oUser.get("last_name")
                + ", " + oUser.get("email_address") + ", " + oUser.get("title") + ", image " + oUser.get("image_name");
        return "SUCCESS";
    }

    private String challengeItems(Map<String, Object> oIn) {
        Map<String, String> oUser = findUser(str(oIn.get("user_name")));
        if (oUser == null) {
            sNote = "unknown user " + oIn.get("user_name") + ": returned []";
            return "[]";
        }
        sNote = "returned the questions of " + oUser.get("username");
        return JsonWriter.write(Collections.singletonList(pick(oUser, "challenge_question1", "challenge_question2")));
    }

    /** The answers stay on the server: it compares them, ignoring case, and answers SUCCESS or FAIL. */
    private String checkChallengeAnswers(Map<String, String> oIn) {
        Map<String, String> oUser = findUser(oIn.get("user_name"));
        boolean bRight = oUser != null && oUser.get("challenge_answer1").equalsIgnoreCase(oIn.get("challenge_answer1"))
                && oUser.get("challenge_answer2").equalsIgnoreCase(oIn.get("challenge_answer2"));
        sNote = (bRight ? "right" : "wrong") + " answers for " + oIn.get("user_name");
        return bRight ? "SUCCESS" : "FAIL";
    }

    private String insLogs(Object oIn) {
        List<Object> oRows = oIn instanceof List ? castList(oIn) : Collections.singletonList(oIn);
        for (Object oRow : oRows) logs.add(flat(oRow));
        sNote = "stored " + oRows.size() + " log rows" + (oRows.isEmpty() ? "" : " from " + flat(oRows.get(0)).get("DriverID"));
        return "SUCCESS";
    }

    private String insDVIR(Map<String, Object> oIn) {
        if (oIn.containsKey("DVIR")) {
            Map<String, String> oHead = flat(oIn.get("DVIR"));
            String sNum = oHead.get("DVIRNo");
            if (sNum == null || sNum.isEmpty()) throw new IllegalArgumentException("DVIR without DVIRNo");
            List<Map<String, String>> oItems = new ArrayList<Map<String, String>>();
            for (Object oItem : castList(oIn.containsKey("DVIRItems") ? oIn.get("DVIRItems") : new ArrayList<Object>())) oItems.add(flat(oItem));
            dvirs.put(sNum, oHead);
            dvirItems.put(sNum, oItems);
            sNote = "stored new DVIR " + sNum + " (driver " + oHead.get("DriverNo") + ", truck " + oHead.get("TruckNo") + ", " + oItems.size() + " items)";
            return "SUCCESS";
        }
        Map<String, String> oDone = flat(oIn);
        Map<String, String> oHead = dvirs.get(oDone.get("DVIRNo"));
        if (oHead == null) {
            sNote = "completion for unknown DVIR " + oDone.get("DVIRNo") + ", answered FAIL";
            return "FAIL";
        }
        oHead.putAll(oDone);
        sNote = "stored completion of DVIR " + oDone.get("DVIRNo") + " (end miles " + oDone.get("EndMileage") + ", out of state " + oDone.get("OutOfStateMileage") + ")";
        return "SUCCESS";
    }

    private String updJobStatus(Map<String, String> oIn) {
        Map<String, String> oJob = findBy(jobs, "job_id", oIn.get("jobID"));
        String sStatus = oIn.get("jobStatus");
        if (oJob == null || !statusTypes.containsKey(sStatus)) {
            sNote = "unknown job " + oIn.get("jobID") + " or status " + sStatus + ", answered FAIL";
            return "FAIL";
        }
        String sOld = oJob.get("job_status_id");
        oJob.put("job_status_id", sStatus);
        jobStatusChanges.add(oIn);
        sNote = "job " + oJob.get("job_id") + " (" + oJob.get("job_num") + ") status " + sOld + " " + statusTypes.get(sOld)
                + " -> " + sStatus + " " + statusTypes.get(sStatus) + " by " + oIn.get("userID");
        return "SUCCESS";
    }

    private String updPUDelStatus(Map<String, String> oIn) {
        // The app sends the job number here (pickup order screen, signature file names).
        Map<String, String> oJob = findBy(jobs, "job_num", oIn.get("jobID"));
        if (oJob == null) oJob = findBy(jobs, "job_id", oIn.get("jobID"));
        if (oJob == null) {
            sNote = "unknown job " + oIn.get("jobID") + ", answered FAIL";
            return "FAIL";
        }
        puDelStatusChanges.add(oIn);
        sNote = "job " + oJob.get("job_num") + " pickup/delivery status \"" + oIn.get("PUDelStatus") + "\" by " + oIn.get("userID");
        return "SUCCESS";
    }

    private String upload(String sContentType, byte[] aBody) {
        String sBoundary = sContentType == null ? null : param(sContentType, "boundary");
        if (sBoundary == null) throw new IllegalArgumentException("not multipart/form-data");
        byte[] aDelim = ("--" + sBoundary).getBytes(StandardCharsets.ISO_8859_1);
        String sType = "", sName = null;
        byte[] aFile = null;
        int iPos = indexOf(aBody, aDelim, 0);
        while (iPos >= 0) {
            int iStart = iPos + aDelim.length;
            if (iStart + 1 < aBody.length && aBody[iStart] == '-' && aBody[iStart + 1] == '-') break;
            int iNext = indexOf(aBody, aDelim, iStart);
            if (iNext < 0) break;
            int iHeadEnd = indexOf(aBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), iStart);
            if (iHeadEnd < 0 || iHeadEnd > iNext) break;
            String sHead = new String(aBody, iStart, iHeadEnd - iStart, StandardCharsets.UTF_8);
            int iDataEnd = iNext >= 2 && aBody[iNext - 2] == '\r' ? iNext - 2 : iNext;
            byte[] aData = new byte[Math.max(0, iDataEnd - (iHeadEnd + 4))];
            System.arraycopy(aBody, iHeadEnd + 4, aData, 0, aData.length);
            String sField = param(sHead, "name");
            if ("fileType".equals(sField)) sType = new String(aData, StandardCharsets.UTF_8);
            if ("uploaded_file".equals(sField)) {
                sName = param(sHead, "filename");
                aFile = aData;
            }
            iPos = iNext;
        }
        if (sName == null || sName.isEmpty()) {
            sNote = "no uploaded_file part, answered FAIL";
            return "FAIL";
        }
        uploadedFiles.put(sName, aFile);
        sNote = "stored " + sName + " (" + aFile.length + " bytes, fileType " + sType + ")";
        return "SUCCESS";
    }

    private String msgSync(Map<String, String> oForm) {
        String sUser = oForm.get("userName");
        long lLast = number(oForm.get("lastId"));
        List<Map<String, String>> oOut = new ArrayList<Map<String, String>>();
        for (Map<String, String> oMsg : messages) {
            if (oMsg.get("to_user_name").equalsIgnoreCase(String.valueOf(sUser)) && number(oMsg.get("id")) > lLast) oOut.add(oMsg);
        }
        sNote = "returned " + oOut.size() + " messages for " + sUser + " with id > " + lLast;
        return JsonWriter.write(oOut);
    }

    private String insMsg(Map<String, String> oIn) {
        Map<String, String> oTo = findUser(oIn.get("ToUserName"));
        if (oTo == null) {
            sNote = "unknown recipient " + oIn.get("ToUserName") + ", answered FAIL";
            return "FAIL";
        }
        long lMax = 0;
        for (Map<String, String> oMsg : messages) lMax = Math.max(lMax, number(oMsg.get("id")));
        String sDate = oIn.get("MsgDate");
        Map<String, String> oMsg = message(String.valueOf(lMax + 1), oIn.get("FromUserName"), oIn.get("FromUserFullName"), oTo.get("username"),
                oIn.get("ToUserFullName"), sDate == null || sDate.isEmpty() ? gmt(0, 0) : sDate, oIn.get("Title"), oIn.get("Message"), "New");
        messages.add(oMsg);
        sNote = "stored message " + oMsg.get("id") + " from " + oMsg.get("from_user_name") + " to " + oMsg.get("to_user_name") + ": " + oMsg.get("title");
        return "SUCCESS";
    }

    private String updMsgStatus(Map<String, String> oIn) {
        Map<String, String> oMsg = findBy(messages, "id", oIn.get("MsgID"));
        if (oMsg == null) {
            sNote = "unknown message " + oIn.get("MsgID") + ", answered FAIL";
            return "FAIL";
        }
        oMsg.put("status", oIn.get("MsgStatus"));
        sNote = "message " + oMsg.get("id") + " status " + oIn.get("MsgStatus") + " by " + oIn.get("UserName");
        return "SUCCESS";
    }

    private String jobSync(Map<String, String> oForm) {
        List<Map<String, String>> oOut = new ArrayList<Map<String, String>>();
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> oJob : jobsOf(oForm.get("userName"))) {
            Map<String, String> oRow = pick(oJob, JOB_KEYS);
            oRow.put("status_name", field(statusTypes, oJob.get("job_status_id")));
            oOut.add(oRow);
            sb.append(' ').append(oJob.get("job_id")).append('/').append(oJob.get("job_num")).append('=').append(oRow.get("status_name"));
        }
        sNote = "returned " + oOut.size() + " jobs for " + oForm.get("userName") + ":" + sb;
        return JsonWriter.write(oOut);
    }

    private String poDoc(Map<String, String> oForm) {
        String sDoc = documents.get(oForm.get("docName"));
        sNote = sDoc == null ? "unknown document " + oForm.get("docName") + ", returned empty" : "returned " + oForm.get("docName") + " (" + sDoc.length() + " chars)";
        return sDoc == null ? "" : sDoc;
    }

    private String statusTypeSync(Map<String, String> oForm) {
        long lLast = number(oForm.get("lastId"));
        List<Map<String, String>> oOut = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, String> oType : statusTypes.entrySet()) {
            if (number(oType.getKey()) <= lLast) continue;
            Map<String, String> oRow = new LinkedHashMap<String, String>();
            oRow.put("id", oType.getKey());
            oRow.put("name", oType.getValue());
            oOut.add(oRow);
        }
        sNote = "returned " + oOut.size() + " job status types with id > " + lLast;
        return JsonWriter.write(oOut);
    }

    private String jobCoordsSync(Map<String, String> oForm) {
        List<Map<String, String>> oOut = new ArrayList<Map<String, String>>();
        for (Map<String, String> oJob : jobsOf(oForm.get("userName"))) oOut.add(pick(oJob, "job_id", "pickup_lat", "pickup_lng", "delivery_lat", "delivery_lng"));
        sNote = "returned coordinates of " + oOut.size() + " jobs for " + oForm.get("userName");
        return JsonWriter.write(oOut);
    }

    private String store(List<Map<String, String>> oList, Map<String, String> oIn, String sWhat) {
        oList.add(oIn);
        sNote = "stored " + sWhat + " " + oIn;
        return "SUCCESS";
    }

    // ================================================================ helpers

    private Map<String, String> message(String sId, String sFrom, String sFromFull, String sTo, String sToFull, String sDate, String sTitle, String sText, String sStatus) {
        String[] aValues = {sId, sFrom, sFromFull, sTo, sToFull, sDate, sTitle, sText, sStatus};
        Map<String, String> oMsg = new LinkedHashMap<String, String>();
        for (int i = 0; i < MSG_KEYS.length; i++) oMsg.put(MSG_KEYS[i], aValues[i] == null ? "" : aValues[i]);
        return oMsg;
    }

    private List<Map<String, String>> jobsOf(String sUser) {
        List<Map<String, String>> oOut = new ArrayList<Map<String, String>>();
        for (Map<String, String> oJob : jobs) if (oJob.get("username").equalsIgnoreCase(String.valueOf(sUser))) oOut.add(oJob);
        return oOut;
    }

    private Map<String, String> findUser(String sUserName) {
        for (Map<String, String> oUser : users) if (oUser.get("username").equalsIgnoreCase(String.valueOf(sUserName).trim())) return oUser;
        return null;
    }

    private String fullName(String sUserName) {
        Map<String, String> oUser = findUser(sUserName);
        return oUser == null ? "" : oUser.get("first_name") + " " + oUser.get("last_name");
    }

    private static Map<String, String> findBy(List<Map<String, String>> oList, String sKey, String sValue) {
        for (Map<String, String> oRow : oList) if (oRow.get(sKey).equals(sValue)) return oRow;
        return null;
    }

    private static List<Map<String, String>> above(List<Map<String, String>> oList, String sLastId, String... aKeys) {
        long lLast = number(sLastId);
        List<Map<String, String>> oOut = new ArrayList<Map<String, String>>();
        for (Map<String, String> oRow : oList) if (number(oRow.get("id")) > lLast) oOut.add(pick(oRow, aKeys));
        return oOut;
    }

    private static Map<String, String> pick(Map<String, String> oRow, String... aKeys) {
        Map<String, String> oOut = new LinkedHashMap<String, String>();
        for (String sKey : aKeys) oOut.put(sKey, field(oRow, sKey));
        return oOut;
    }

    private static String field(Map<String, String> oRow, String sKey) {
        return oRow == null || oRow.get(sKey) == null ? "" : oRow.get(sKey);
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String gmt(double dDays, double dHours) {
        SimpleDateFormat oFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        oFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // new Date() (not System.currentTimeMillis()) keeps real time inside Robolectric's sandbox too.
        return oFormat.format(new Date(new Date().getTime() + (long) ((dDays * 24 + dHours) * 3600000L)));
    }

    private static <T> List<T> syncList() {
        return Collections.synchronizedList(new ArrayList<T>());
    }

    private static Map<String, String> form(String sBody) {
        Map<String, String> oOut = new LinkedHashMap<String, String>();
        for (String sPair : sBody.split("&")) {
            if (sPair.isEmpty()) continue;
            int i = sPair.indexOf('=');
            oOut.put(decode(i < 0 ? sPair : sPair.substring(0, i)), i < 0 ? "" : decode(sPair.substring(i + 1)));
        }
        return oOut;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception ex) {
            return s; // text that is not valid form encoding is kept as it came
        }
    }

    private static String param(String sHeader, String sName) {
        for (String sPart : sHeader.split("[;\r\n]")) {
            String sTrim = sPart.trim();
            if (sTrim.startsWith(sName + "=")) {
                String sValue = sTrim.substring(sName.length() + 1);
                return sValue.startsWith("\"") && sValue.endsWith("\"") && sValue.length() > 1 ? sValue.substring(1, sValue.length() - 1) : sValue;
            }
        }
        return null;
    }

    private static int indexOf(byte[] aData, byte[] aFind, int iFrom) {
        outer:
        for (int i = iFrom; i <= aData.length - aFind.length; i++) {
            for (int j = 0; j < aFind.length; j++) if (aData[i + j] != aFind[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream oIn) throws IOException {
        ByteArrayOutputStream oOut = new ByteArrayOutputStream();
        byte[] aBuf = new byte[8192];
        for (int n; (n = oIn.read(aBuf)) > 0; ) oOut.write(aBuf, 0, n);
        return oOut.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) {
        if (!(o instanceof List)) throw new IllegalArgumentException("expected a JSON array");
        return (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObject(String sBody) {
        Object o = JsonReader.parse(sBody);
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> flat(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        Map<String, String> oOut = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) oOut.put(e.getKey(), str(e.getValue()));
        return oOut;
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof String ? (String) o : JsonWriter.write(o);
    }

    /** Reads JSON into LinkedHashMap / ArrayList / String (numbers and booleans keep their text) / null. */
    static final class JsonReader {
        private final String s;
        private int i;

        private JsonReader(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            JsonReader r = new JsonReader(s);
            Object o = r.value();
            r.ws();
            if (r.i < s.length()) throw new IllegalArgumentException("text after JSON at " + r.i);
            return o;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON ends early");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                if (take('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<Object>();
                if (take(']')) return l;
                do l.add(value()); while (take(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            int iStart = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(iStart, i);
            if (w.equals("null")) return null;
            if (!w.matches("true|false|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) throw new IllegalArgumentException("bad JSON value at " + iStart);
            return w;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated JSON string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean take(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i);
        }
    }

    /** Writes maps, lists and strings as JSON (every scalar as a string). */
    static final class JsonWriter {
        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sSep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sSep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sSep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sSep = "";
                for (Object v : (List<?>) o) {
                    b.append(sSep);
                    write(v, b);
                    sSep = ",";
                }
                b.append(']');
            } else if (o == null) {
                b.append("null");
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
