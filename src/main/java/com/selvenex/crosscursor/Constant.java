/*
 * Central store of app-wide constants: request codes for permission and picker results, type
 * labels, local file names, permission sets, storage folders, and the server and storage URLs that
 * other classes read directly. Nearly every endpoint string is built once, when the class is first
 * loaded, by joining a scheme, the IP host field and a route, so the order of field declarations
 * matters. Many fields are public, static and not final, so any class can reassign them, and every
 * later reader sees the new value. It also holds word lists, a language lookup keyed by view ids,
 * and a fixed table of dated rate rows that one method returns as a fresh list.
 */
package com.selvenex.crosscursor;

import android.Manifest;
import android.os.Build;
import android.os.Environment;

import com.selvenex.crosscursor.Bean.Interest.BenchmarkDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so callers read them as Constant.X without creating an instance.
 */
public class Constant {
    /**
     * These four codes differ from each other and from REQUEST_PERMISSION, so a permission result
     * callback can tell which feature asked by comparing the request code it gets back.
     */
    public static final int REQUEST_PERMISSION_CODE_OCR = 100;
    public static final int REQUEST_PERMISSION_CODE_DOC_SCAN = 101;
    public static final int REQUEST_PERMISSION_CODE_RECORD_AUDIO = 102;
    public static final int REQUEST_PERMISSION_CODE_PICKUP_IMG = 103;

    /**
     * Kept below the feature-specific 100 to 103 range; it must not equal any of them, or a result
     * callback cannot tell the requests apart.
     */
    public static final int REQUEST_PERMISSION = 99;  //请求权限的代码

    /**
     * Codes 1 to 4 tag what kind of item a pick request was for (image, GIF, file, audio file); a
     * result handler can switch on them only while each stays unique within this group.
     */
    public static final int SelectImgCode = 1;
    public static final int SelectGifCode = 2;
    public static final int SelectFileCode = 3;
    public static final int SelectAudioFileCode = 4;
    /**
     * Value 5 continues the same sequence, so it cannot be mistaken for one of the picker codes.
     */
    public static final int SendRawImg2Resize = 5;  //发图片消息时，先发送未压缩的图片文件，并且带上该flag


    public static final int CHAT_TYPEU = 1001;

    /**
     * These values act as labels; any code comparing against them matches on the exact text, so
     * changing a value changes every such match.
     */
    public static final String StrType = "isStr";
    public static final String NumericType = "isNumeric";
    public static final String JsonType = "isJson";
    public static final String ListViewTypeLabel = "lsv";
    public static final String RecycleViewTypeLabel = "rcy_lsv";

    //语音的相关文本name
    public static String hotword_file_name="hotwords.txt";  //热词文件
    /**
     * Like hotword_file_name above, these file names are static but not final, so code can point
     * them at another file at runtime and every later reader gets the new name.
     */
    public static String knowledge_file_name="knowledge.txt";  //知识文件
    public static String instruct_file_name="instruct.txt";  //指令文件
    public static String asr_res_file_name="asr_res.txt";  //存放识别到的文字



    /**
     * Built with double-brace initialization: an anonymous HashMap subclass whose instance
     * initializer runs the put calls once at class load. Keys are generated view ids for the
     * fifteen language options and values are the Chinese language names, so a handler can look up
     * the name from a tapped view's id; an id not in the map gives null. The field is not final
     * and the map is mutable.
     */
    public static Map<Integer, String> languageMap = new HashMap<Integer, String>() {

        {
            put(R.id.language_id1, "英语");
            put(R.id.language_id2, "日语");
            put(R.id.language_id3, "法语");
            put(R.id.language_id4, "德语");
            put(R.id.language_id5, "俄语");

            put(R.id.language_id6, "韩语");
            put(R.id.language_id7, "葡萄牙语");
            put(R.id.language_id8, "西班牙语");
            put(R.id.language_id9, "意大利语");
            put(R.id.language_id10, "荷兰语");
            put(R.id.language_id11, "印地语");
            put(R.id.language_id12, "泰语");
            put(R.id.language_id13, "波兰语");
            put(R.id.language_id14, "越南语");
            put(R.id.language_id15, "菲律宾语");

        }
    }; //多语言

    /**
     * Four drawable ids in a fixed order (word, spreadsheet, slides, PDF); code that picks an icon
     * by index depends on that order, and the trailing comma adds no fifth element.
     */
    public static final int[] img_word = new int[]{
            R.drawable.img_word, R.drawable.img_xls,
            R.drawable.img_ppt, R.drawable.img_pdf,};


    /**
     * Wrapping Arrays.asList in a new ArrayList gives a resizable copy; the fixed-size list from
     * Arrays.asList alone would throw on add or remove. Several words repeat (Gentle, Loyal and
     * Charming each appear more than once), so size counts every occurrence, and a word picked by
     * random index comes up in proportion to its repeats.
     */
    public static List<String> adjs = new ArrayList<>(Arrays.asList(
            "Beautiful", "Happy", "Excellent", "Exquisite", "Extraordinary",
            "Majestic", "Outstanding", "Exceptional", "Clever", "Diligent",
            "Kind", "Resilient", "Smart", "Decisive", "Humble",
            "Generous", "Humorous", "Careful", "Calm", "Prudent",
            "Independent", "Stable", "Rational", "Gentle", "Easygoing",
            "Practical", "Confident", "Handsome",
            "Elegant", "Graceful", "Handsome", "Lovely",
            "Gorgeous", "Ethereal", "Agile", "Charming", "Sophisticated",

            "Efficient", "Knowledgeable", "Wise", "Capable", "Courageous",
            "Quick", "Sharp", "Outstanding", "Enthusiastic", "Optimistic",
            "Tolerant", "Brave", "Cheerful", "Gentle", "Honest",
            "Loyal", "Kindhearted", "Fun", "Unique", "Superior",
            "Meticulous", "Adventurous", "Energetic", "Romantic",
            "Friendly", "Affluent", "Graceful", "Distinctive",
            "Ideal", "Hardworking", "Happy", "Cheerful", "Agile",
            "Harmonious", "Patient", "Tranquil", "Comfortable",
            "Noble", "Charming", "Mature", "Loyal", "Honorable",
            "Harmonious", "Ambitious", "Strong", "Wise", "Majestic",
            "Kind", "Rich", "Quick", "Calm", "Beautiful",
            "Vibrant", "Smart", "Gentle", "Brave", "Peaceful",
            "Empathetic", "Elegant", "Friendly", "Funny", "Wise",
            "Angel", "Gentle", "Profound", "Determined", "Powerful",
            "Superior", "Energetic", "Confident", "Creative", "Meticulous",
            "Joyful", "Lively", "Sharp", "Friendly", "Charming",
            "Chivalrous", "Pure", "Generous", "Romantic", "Active",
            "Alert", "Calm", "Sweet", "Creative", "Outstanding",
            "Charming", "Radiant", "Lively", "Innovative", "Ideal",
            "Supportive", "Understanding", "Loyal", "Thoughtful",
            "Warmhearted", "Gentle", "Optimistic", "Funny", "Loyal",
            "Kindhearted", "Respectful", "Humble", "Confident",
            "Sincere", "Simple", "Playful", "Witty", "Vibrant",
            "Strong", "Caring", "Harmonious", "Beautiful", "Generous",
            "Lively", "Sympathetic", "Optimistic"
    ));

    /**
     * Same resizable-copy pattern as adjs; names such as Mia, Lucas, Hunter and Amos occur twice,
     * so the list's size is not the number of distinct names.
     */
    public static List<String> ns = new ArrayList<>(Arrays.asList(
            "James", "William", "Alexander", "Benjamin", "Oliver",
            "Matthew", "Daniel", "Samuel", "Lucas", "Ethan",
            "Emily", "Sophia", "Olivia", "Charlotte", "Amelia",
            "Isabella", "Mia", "Harper", "Ella", "Grace",
            "Jordan", "Taylor", "Morgan", "Alex", "Casey",
            "Skyler", "Quinn", "Riley", "Avery", "Cameron",
            "Jack", "Liam", "Noah", "Lucas", "Mason",
            "Logan", "Elijah", "Aiden", "Jameson", "Sebastian",
            "Amos", "Beau", "Caleb", "Declan", "Evan",
            "Finn", "Graham", "Isaac", "Jasper", "Kai",
            "Hazel", "Ruby", "Violet", "Lily", "Chloe",
            "Zoe", "Isla", "Ivy", "Ava", "Luna",
            "Sophie", "Mia", "Eleanor", "Penelope", "Scarlett",
            "Hannah", "Aria", "Ella", "Grace", "Charlotte",
             "Jade", "Rose", "Belle", "Anna", "Stella",
            "Claire", "Leah", "Alice", "Eliza", "Felicity",
            "Nash", "Brock", "Hunter", "Reagan", "Bailey",
            "Parker", "Bryce", "Ryder", "Sawyer", "Wyatt",
            "Peyton", "Dakota", "Everett", "Lachlan", "Chase",
            "Zane", "Brody", "Colton", "Maverick", "Zachary",
            "Hunter", "Amos", "Finnley", "Jaxon", "Isaiah",
            "Elijah", "Elliott", "Julian", "Levi",
            "Xander"
    ));
    // 需要的新权限
    public final static String[] ocr_scan_permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * The array is chosen once when the class loads: from API 33 on, image access uses
     * READ_MEDIA_IMAGES, while older versions use the external storage read and write permissions;
     * both branches include CAMERA. SDK_INT cannot change while the app runs, so the choice holds
     * for the whole process.
     */
    public static String[] pickup_img_permissions = Build.VERSION.SDK_INT>=33? new String[] {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_MEDIA_IMAGES,
} : new String[] {
     Manifest.permission.CAMERA,
     Manifest.permission.WRITE_EXTERNAL_STORAGE,
     Manifest.permission.READ_EXTERNAL_STORAGE
};
    /**
     * Differs from permissions_above_28 only by lacking FOREGROUND_SERVICE, a permission that
     * exists from API 28, so whichever array a caller passes decides whether that permission is
     * requested.
     */
    public static final String[] permissions_below_28 = { //安卓小于28时开启前台服务不需要额外权限
            Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_CALENDAR, //日历读写权限
            Manifest.permission.READ_CALENDAR,
    };

    /**
     * A permission needed on both sides of the API 28 split has to be added to both arrays.
     */
    public static final String[] permissions_above_28 = { //安卓大于28时开启前台服务需要额外权限
            Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_CALENDAR, //日历读写权限
            Manifest.permission.READ_CALENDAR,

            Manifest.permission.FOREGROUND_SERVICE //前台服务
    };

    // 项目所需要的目录
    public static final String BASE_DIR = Environment.getExternalStorageDirectory() + "/CrossCursor/";//基础目录
    /**
     * Each folder is BASE_DIR plus a name and a trailing slash, so a file name can be appended
     * directly, e.g. IMG_FOLDER + "a.jpg" gives the storage root followed by
     * /CrossCursor/IMG/a.jpg. BASE_DIR is resolved once at class load from
     * Environment.getExternalStorageDirectory(), whose File becomes its path string through the
     * concatenation.
     */
    public static final String IMG_FOLDER = BASE_DIR + "IMG/"; //存放图片
    public static final String FILE_FOLDER = BASE_DIR + "FILE/"; //文件
    public static final String RECORD_FOLDER = BASE_DIR + "RECORD/"; //录音
    /**
     * Plain int port value, not final; none of the URL strings in this class include it.
     */
    public static int IMPort = 8901;
    /**
     * Host used by every URL below that concatenates IP. Those initializers run once, in
     * declaration order, at class load, so IP must stay declared above them, and assigning a new
     * IP later leaves every already built URL pointing at the old host.
     */
    public static String IP = "api-server.example";
    /**
     * The storage base paths all end in a slash so an object key can be appended directly; each is
     * a fixed string not derived from IP, and this one uses http while the others use https.
     */
    public static String BosBasePath="http://bucket-storage.example/";
    public static String BosUImgPath="https://bucket-storage.example/uimg/";//百度bos存储头像
    public static String BosScanFilePath ="https://bucket-storage.example/scanFileImgs/"; //百度bos存储扫描文件路径
    public static String BosUFile = "https://bucket-storage.example/ufile/"; //百度bos存储上传归档文件路径
    public static String BosWpsFilePath = "https://bucket-storage.example/wpsFiles/"; //百度bos存储wps文件路径
    public static String BosBugImgPath = "https://bucket-storage.example/bugImg/"; //百度bos存bug图片路径
    public static String EventImgPath = "https://bucket-storage.example/eventImg/"; //百度bos存事件图片路径

    public static String ServiceLegals = "https://"+IP + "/service_legals.html"; //服务协议
    public static String PrivacyLegals = "https://"+IP +"/privacy_legals.html";  //隐私协议
    public static String AboutUs = "https://"+IP +"/about_us.html";  //关于我们

    public static String IsExistUser = "https://"+IP+"/cross_cursor_server/public/index.php/Main/isExistUser";//查询用户是否注册
    public static String  Register= "https://"+IP+"/cross_cursor_server/public/index.php/Main/Register";//注册
    public static String Login = "https://"+IP+"/cross_cursor_server/public/index.php/Main/Login";//登陆
    public static String SendSmsCode = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SendSmsCode";//发送验证码
    public static String ChangePwdBySmsCode = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ChangePwdBySmsCode";//使用短信修改密码
    public static String SynUserInfo = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SynUserInfo";//同步用户信息
    public static String ChangeUserPwd = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ChangeUserPwd";//修改用户密码
    public static String FeedBack = "https://"+IP+"/cross_cursor_server/public/index.php/Main/FeedBack";//反馈
    public static String ChangeUserInfo = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ChangeUserInfo";//修改用户信息

    public static String ResourceConsume ="https://"+IP+"/cross_cursor_server/public/index.php/Main/ResourceConsume";//资源消耗
    /**
     * This one points to a separate pay.php page on the same host, outside the server route prefix
     * the neighbouring fields use.
     */
    public static String BuyService = "https://"+IP+"/alipay.trade.wap.pay-PHP-UTF-8/wappay/pay.php";  //购买服务

    public static String RedeemService = "https://"+IP+"/cross_cursor_server/public/index.php/Main/RedeemService";//兑换服务
    public static String UploadKn = "https://"+IP+"/cross_cursor_server/public/index.php/Main/UploadKn"; //云端同步知识内容
    public static String DownloadKn = "https://"+IP+"/cross_cursor_server/public/index.php/Main/DownloadKn"; //云端同步数据返回

    public static String GetSessionList = "https://"+IP+"/cross_cursor_server/public/index.php/Main/getSessionList";//获得会话列表
    public static String GetRequestBySessionID = "https://"+IP+"/cross_cursor_server/public/index.php/Main/getRequestBySessionID";//通过会话ID获取问答内容
    public static String DeleteSession = "https://"+IP+"/cross_cursor_server/public/index.php/Main/deleteSession";//删除一个会话
    public static String UpdateSessionMemory = "https://"+IP+"/cross_cursor_server/public/index.php/Main/updateSessionMemory";//对会话设置记忆权限
    public static String InsertRequest = "https://"+IP+"/cross_cursor_server/public/index.php/Main/insertRequest";//插入问答

    /**
     * A fixed external chat-completions address, independent of IP, so changing IP does not move
     * it.
     */
    public static String GLM4 = "https://open.bigmodel.cn/api/paas/v4/chat/completions";//智谱大模型四的路径
    /**
     * These two use plain http on port 8001 and end with a query parameter name and '=', so the
     * caller appends the query text directly to the string.
     */
    public static String SearchSimilarCase = "http://"+IP+":8001/query4search?query_text="; //查找相似案例的路径
    public static String SearchSimilarLaw  = "http://"+IP+":8001/laws4search?query="; //查找相似法律条文的路径
    public static String BosLegalDocPath="https://bucket-storage.example/legal_doc/"; //百度bos存储法律文件路径


    public static String ShowhLawTitleMore = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ShowhLawTitleMore";//显示更多法律文件标题
    public static String ShowhLawTitle ="https://"+IP+"/cross_cursor_server/public/index.php/Main/ShowhLawTitle";//显示法律文件标题
    /**
     * The field name has a doubled h, but the route it targets is SearchLawTitle; match on the
     * route text when tracing this to the server.
     */
    public static String SearchhLawTitle = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SearchLawTitle";//查找法律文件标题
    public static String GetLawDetails = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetLawDetails";//法律内容详情获取
    public static String GetLPRData = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetLPRData";//获取LPR数据
    public static String GetRelevantData = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetRelevantData";//获取相关数据
    public static String GetCourtInfo = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetCourtInfo";//获取法院信息
    public static String SubmitCourtInfoUpdate = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SubmitCourtInfoUpdate";//添加法院更新信息
    public static String GetCompanyInfoSimple = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetCompanyInfoSimple";//获取公司简单信息
    public static String GetConsultBadgeCount = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetConsultBadgeCount";//获取咨询徽标数目
    public static String GetSuperBadgeCounts = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetSuperBadgeCounts";//获取超级徽标
    /**
     * The event routes from here to ReviseEvent use the archive segment instead of Main; host and
     * prefix stay the same.
     */
    public static String CreateEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/CreateEvent";//创建事件
    public static String GetEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/GetEvent";//获取事件
    public static String GetMoreEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/GetMoreEvent";//获取更多事件
    public static String GetFinishEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/GetFinishEvent";//获取已完成的事件
    public static String GetMoreFinishEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/GetMoreFinishEvent";//获取更多已完成的事件
    public static String DeleteEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/DeleteEvent";//删除事件
    public static String ReviseEvent = "https://"+IP+"/cross_cursor_server/public/index.php/archive/ReviseEvent";//修改事件
    public static String  GetFirmMember= "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetFirmMember"; //获取同事信息
    public static String GetFriendInfo = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetFriendInfo"; //获取朋友信息
    public static String ShowALLFirmInfo = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ShowALLFirmInfo";  //获取全部律所信息
    public static String ApplyChangeFirm = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ApplyChangeFirm";  //申请更改用户律所
    public static String GetLinkmanMsg = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetLinkmanMsg";  //获取通讯录消息
    public static String GetMoreLinkmanMsg = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetMoreLinkmanMsg";  //获取更多通讯录消息
    public static String DealAddFriendApply = "https://"+IP+"/cross_cursor_server/public/index.php/Main/DealAddFriendApply";   //处理加好友申请
    public static String ChangeUserFirm = "https://"+IP+"/cross_cursor_server/public/index.php/Main/ChangeUserFirm";  //修改用户所属律所
    public static String GetEBDData = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetEBDData";  //获取EBD数据

    //案件跟进相关路径
    public static String GetTrackingEvents = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetTrackingEvents";  //获取案件跟进事件
    /**
     * The case-tracking group goes back to the Main segment, with the same host and prefix as
     * above.
     */
    public static String GetMoreTrackingEvents = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetMoreTrackingEvents";  //获取更多案件跟进事件
    public static String SearchTrackingEvents = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SearchTrackingEvents";  //查找案件跟进事件
    public static String GetTrackingBriefData = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetTrackingBriefData";  //获取案件跟进事件简要数据
    public static String SaveTrackingEvent = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SaveTrackingEvent";  //保存事件
    public static String DeleteTrackingEvent = "https://"+IP+"/cross_cursor_server/public/index.php/Main/DeleteTrackingEvent";  //删除事件
    public static String SetTrackingStatus = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SetTrackingStatus";  //设置事件状态
    public static String GetTrackingTemplates = "https://"+IP+"/cross_cursor_server/public/index.php/Main/GetTrackingTemplates";  //获取模板
    public static String SaveTrackingTemplate = "https://"+IP+"/cross_cursor_server/public/index.php/Main/SaveTrackingTemplate";  //保存模板
    public static String DeleteTrackingTemplate = "https://"+IP+"/cross_cursor_server/public/index.php/Main/DeleteTrackingTemplate";  //删除模板

    /**
     * The chat and group routes use the Im segment in place of Main.
     */
    public static String GetChatHistory = "https://"+IP+"/cross_cursor_server/public/index.php/Im/GetChatHistory";  //获取聊天历史记录
    public static String GetConversations = "https://"+IP+"/cross_cursor_server/public/index.php/Im/GetConversations";  //获取会话列表
    public static String GetOfflineChatMsg = "https://"+IP+"/cross_cursor_server/public/index.php/Im/GetOfflineChatMsg";  //获取离线聊天消息
    public static String CreateGroup = "https://"+IP+"/cross_cursor_server/public/index.php/Im/CreateGroup";  //创建群组
    public static String AddGroupMembers = "https://"+IP+"/cross_cursor_server/public/index.php/Im/AddGroupMembers";  //添加群成员
    public static String QuitGroup = "https://"+IP+"/cross_cursor_server/public/index.php/Im/QuitGroup";  //退出群组
    public static String RenameGroup = "https://"+IP+"/cross_cursor_server/public/index.php/Im/RenameGroup";  //重命名群组
    public static String GetGroups = "https://"+IP+"/cross_cursor_server/public/index.php/Im/GetGroups";  //获取群组
    /**
     * Storage path for chat files, a fixed string like the other storage paths rather than one
     * built from IP.
     */
    public static String BosIMFilePath= "https://bucket-storage.example/imFile/"; //百度bos存储通信文件路径



    /**
     * Each call builds and returns a new ArrayList of 40 rows, so a caller may sort or edit its
     * copy without affecting later calls. Rows run newest first, from 2015-10-24 down to
     * 1991-04-21; the dates are yyyy-MM-dd strings, so String.compareTo orders them the same way
     * as the dates, e.g. "2015-08-26" sorts before "2015-10-24".
     */
    public static List<BenchmarkDataModel> generateDummyData_before(){
        //基准利率变动点
        List<BenchmarkDataModel> d= new ArrayList<>();
        // Each row passes a date string followed by five rate strings written as text with a
        // percent sign; nothing is parsed here, so code doing arithmetic has to strip the sign
        // first. This row and the five after it carry "/" in the second and fourth rate positions,
        // marking no value there, which a parser has to handle before converting.
        d.add(new BenchmarkDataModel("2015-10-24","4.35%","/","4.75%","/","4.9%"));
        d.add(new BenchmarkDataModel("2015-08-26","4.6%","/","5%","/","5.15%"));
        d.add(new BenchmarkDataModel("2015-06-28","4.85%","/","5.25%","/","5.4%"));
        d.add(new BenchmarkDataModel("2015-05-11","5.1%","/","5.5%","/","5.65%"));
        d.add(new BenchmarkDataModel("2015-03-01","5.35%","/","5.75%","/","5.9%"));
        d.add(new BenchmarkDataModel("2014-11-22","5.6%","/","6%","/","6.15%"));
        // From this row back to 1991 all five rate positions hold numbers; only the six newest
        // rows use the "/" marker.
        d.add(new BenchmarkDataModel("2012-07-06","5.6%","6%","6.15%","6.4%","6.55%"));
        d.add(new BenchmarkDataModel("2012-06-08","5.85%","6.31%","6.4%","6.65%","6.8%"));
        d.add(new BenchmarkDataModel("2011-07-07","6.1%","6.56%","6.65%","6.9%","7.05%"));
        d.add(new BenchmarkDataModel("2011-04-06","5.85%","6.31%","6.4%","6.65%","6.8%"));
        d.add(new BenchmarkDataModel("2011-02-09","5.6%","6.06%","6.1%","6.45%","6.6%"));
        d.add(new BenchmarkDataModel("2010-12-26","5.35%","5.81%","5.85%","6.22%","6.4%"));
        d.add(new BenchmarkDataModel("2010-10-20","5.1%","5.56%","5.6%","5.96%","6.14%"));
        d.add(new BenchmarkDataModel("2008-12-23","4.86%","5.31%","5.4%","5.76%","5.94%"));
        d.add(new BenchmarkDataModel("2008-11-27","5.04%","5.58%","5.67%","5.94%","6.12%"));
        d.add(new BenchmarkDataModel("2008-10-30","6.03%","6.66%","6.75%","7.02%","7.2%"));
        d.add(new BenchmarkDataModel("2008-10-09","6.12%","6.93%","7.02%","7.29%","7.47%"));
        d.add(new BenchmarkDataModel("2008-09-16","6.21%","7.2%","7.29%","7.56%","7.74%"));
        d.add(new BenchmarkDataModel("2007-12-21","6.57%","7.47%","7.56%","7.74%","7.83%"));
        d.add(new BenchmarkDataModel("2007-09-15","6.48%","7.29%","7.47%","7.65%","7.83%"));
        d.add(new BenchmarkDataModel("2007-08-22","6.21%","7.02%","7.2%","7.38%","7.56%"));
        d.add(new BenchmarkDataModel("2007-07-21","6.03%","6.84%","7.02%","7.2%","7.38%"));
        d.add(new BenchmarkDataModel("2007-05-19","5.85%","6.57%","6.75%","6.93%","7.2%"));
        d.add(new BenchmarkDataModel("2007-03-18","5.67%","6.39%","6.57%","6.75%","7.11%"));
        d.add(new BenchmarkDataModel("2006-08-19","5.58%","6.12%","6.3%","6.48%","6.84%"));
        d.add(new BenchmarkDataModel("2006-04-28","5.4%","5.85%","6.03%","6.12%","6.39%"));
        d.add(new BenchmarkDataModel("2004-10-29","5.22%","5.58%","5.76%","5.85%","6.12%"));
        d.add(new BenchmarkDataModel("2002-02-21","5.04%","5.31%","5.49%","5.58%","5.76%"));
        d.add(new BenchmarkDataModel("1999-06-10","5.58%","5.85%","5.94%","6.03%","6.21%"));
        d.add(new BenchmarkDataModel("1998-12-07","6.12%","6.39%","6.66%","7.2%","7.56%"));
        d.add(new BenchmarkDataModel("1998-07-01","6.57%","6.93%","7.11%","7.65%","8.01%"));
        d.add(new BenchmarkDataModel("1998-03-25","7.02%","7.92%","9%","9.72%","10.35%"));
        d.add(new BenchmarkDataModel("1997-10-23","7.65%","8.64%","9.36%","9.9%","10.53%"));
        d.add(new BenchmarkDataModel("1996-08-23","9.18%","10.08%","10.98%","11.7%","12.42%"));
        d.add(new BenchmarkDataModel("1996-05-01","9.72%","10.98%","13.14%","14.94%","15.12%"));
        d.add(new BenchmarkDataModel("1995-07-01","10.08%","12.06%","13.5%","15.12%","15.3%"));
        d.add(new BenchmarkDataModel("1995-01-01","9%","10.98%","12.96%","14.58%","14.76%"));
        d.add(new BenchmarkDataModel("1993-07-11","9%","10.98%","12.24%","13.86%","14.04%"));
        d.add(new BenchmarkDataModel("1993-05-15","8.82%","9.36%","10.8%","12.06%","12.24%"));
        // Oldest row; it is appended last, so it sits at index 39.
        d.add(new BenchmarkDataModel("1991-04-21","8.1%","8.64%","9%","9.54%","9.72%"));
        return d;
    }


}
