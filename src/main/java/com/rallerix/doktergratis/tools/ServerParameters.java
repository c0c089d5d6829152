package com.rallerix.doktergratis.tools;

/**
 * Endpoint URLs for the backend. All entries except the two magazine ones are built on
 * SERVER_ADDRESS; those two on WEB_ADDRESS.
 */
public class ServerParameters {

    /**
     * The system property doktergratis.server overrides it (the backend stand-in). Ends with a slash, so the paths appended below must not start with one. Changing it moves
     * every derived endpoint.
     */
    public static final String SERVER_ADDRESS = System.getProperty("doktergratis.server", "https://api.medapp.example/index.php/");
    public static final String LOGIN_PAGE = SERVER_ADDRESS+"login/login";
    public static final String REGISTER = SERVER_ADDRESS+"endpoint/Register";
    public static final String EDIT_PASS = SERVER_ADDRESS+"endpoint/Editpass";
    public static final String RECOVER_PAGE = SERVER_ADDRESS+"endpoint/Requestreset";
    public static final String SEND_INVITE = SERVER_ADDRESS+"endpoint/Sendinvite";

    public static final String PROFILE_UPDATE = SERVER_ADDRESS+"endpoint/profile";
    public static final String LIST_USERS = SERVER_ADDRESS+"endpoint/UsersList";

    public static final String LIST_ARTICLE = SERVER_ADDRESS+"mag/article/do/listApp";
    public static final String LIST_AVAILABILITY = SERVER_ADDRESS+"endpoint/Doctorslots";

    public static final String BOOKING_CREATE = SERVER_ADDRESS+"endpoint/Agenda/do/booking";
    public static final String BOOKING_CANCEL = SERVER_ADDRESS+"endpoint/Agenda/do/cancel";

    public static final String HOOK_CREATE = SERVER_ADDRESS+"endpoint/hook/do/new";

    public static final String CHAT_MESSAGE_LIST = SERVER_ADDRESS+"endpoint/Chatmessage";
    public static final String CHAT_MESSAGE_NOTIFY = SERVER_ADDRESS+"endpoint/MessageNotifToDoctor";

    public static final String CHAT_NEW = SERVER_ADDRESS+"endpoint/chat";
    public static final String CHAT_ARCHIVE = SERVER_ADDRESS+"endpoint/ArchiveChat";

    public static final String CHAT_NEWCHAT_NOTIFY = SERVER_ADDRESS+"endpoint/NotifyDoctorsOfNewChat";
    public static final String CHAT_LIST = SERVER_ADDRESS+"endpoint/Chat/do/listall";


    public static final String FORUM_POST = SERVER_ADDRESS+"forum/Post";
    public static final String FORUM_MESSAGE = SERVER_ADDRESS+"forum/Message";

    public static final String FORUM_TOPICS = SERVER_ADDRESS+"forum/topics";

    /**
     * MAG_IMAGE and MAG_ADDRESS are on the web address, not on SERVER_ADDRESS. The system property
     * doktergratis.web overrides it (the backend stand-in).
     */
    public static final String WEB_ADDRESS = System.getProperty("doktergratis.web", "https://web.medapp.example/");
    public static final String MAG_IMAGE = WEB_ADDRESS + "img/";

    public static final String TRANSACTION_LIST = SERVER_ADDRESS+"endpoint/transaction/do/list";
    public static final String TRANSACTION_NEW_VOUCHER = SERVER_ADDRESS+"endpoint/transaction/do/new_voucher";

    public static final String MAG_ADDRESS = WEB_ADDRESS + "index.php/";
}
