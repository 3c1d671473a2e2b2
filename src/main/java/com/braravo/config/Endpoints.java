/*
 * Builds the server endpoint strings by joining a base URL with fixed paths, and holds the form
 * content type used in request headers. The base comes from the portal.url system property, or a
 * built-in default when that property is absent. Static fields are set in declaration order, so
 * baseUrl is ready before the URLs below use it.
 */
package com.braravo.config;

public class Endpoints {
    /**
     * The base must end with a slash because each path is appended with no separator.
     */
    private static String baseUrl = System.getProperty("portal.url", "https://training-portal.example/app/v1/");

    public static String loginUrl = baseUrl+"resources/login";
    public static String fcmUrl = baseUrl+"api/fcm";
    public static String refreshTokenUrl = baseUrl+"refreshtoken";
    public static String regDurationUrl = baseUrl+"api/regduration";
    public static String adminPasswordUrl = baseUrl+"api/admin/password";
    public static String internPasswordUrl = baseUrl+"api/intern/password";
    public static String internUrl = baseUrl+"api/intern";
    public static String adminOwnUrl = baseUrl+"api/admin/own";
    public static String mentorUrl = baseUrl+"api/intern/mentor";
    public static String headmasterUrl = baseUrl+"api/intern/headmaster";
    public static String schoolUrl = baseUrl+"api/intern/school";
    public static String supervisorUrl = baseUrl+"api/intern/supervisor";
    public static String sessionUrl = baseUrl+"api/session";
    public static String supervisedUrl = baseUrl+"api/intern/supervised";
    public static String supervisorInternsUrl = baseUrl+"api/supervisor/interns";
    public static String noticesUrl = baseUrl+"api/notices";
    public static String appVersionUrl = baseUrl+"appversion";
    public static String formContentType = "application/x-www-form-urlencoded";

}
