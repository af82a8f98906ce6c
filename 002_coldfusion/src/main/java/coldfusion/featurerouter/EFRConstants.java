/*
 * Holds the integer codes by which callers name edition-dependent features to FeatureRouter and
 * the editions; the class cannot be instantiated.
 */
package coldfusion.featurerouter;

/**
 * The codes of the features that differ between editions.
 */
public final class EFRConstants {

    /**
     * The codes run from 1 to 27 with no gaps or repeats. Each is a boxed Integer, so it can go
     * straight to isFeatureAllowed(Integer), while allowFeature and the editions take the int from
     * intValue().
     */
    public static final Integer spreadsheet_support = Integer.valueOf(1);
    public static final Integer scheduler_new_features = Integer.valueOf(2);
    public static final Integer send_gateway_message = Integer.valueOf(3);
    public static final Integer multi_server_monitoring = Integer.valueOf(4);
    public static final Integer server_monitoring_and_api = Integer.valueOf(5);
    public static final Integer support_64_bit_solaris = Integer.valueOf(6);
    public static final Integer request_limit_management = Integer.valueOf(7);
    public static final Integer os_vertualization_support = Integer.valueOf(8);
    public static final Integer fips_140_strong_cryptography = Integer.valueOf(9);
    public static final Integer web_multi_instance_manager = Integer.valueOf(10);
    public static final Integer web_cluster_manager = Integer.valueOf(11);
    public static final Integer j2ee_package_deploy = Integer.valueOf(12);
    public static final Integer multi_server_instances = Integer.valueOf(13);
    public static final Integer instance_clustering = Integer.valueOf(14);
    public static final Integer enterprise_data_drivers = Integer.valueOf(15);
    public static final Integer full_j2ee_server_included = Integer.valueOf(16);
    public static final Integer enterprise_server_security = Integer.valueOf(17);
    public static final Integer orm_search = Integer.valueOf(18);
    public static final Integer websocket_cluster = Integer.valueOf(19);
    public static final Integer solr_enhancements = Integer.valueOf(20);
    public static final Integer pdf_digital_signatures = Integer.valueOf(21);
    public static final Integer restricted_ddx = Integer.valueOf(22);
    public static final Integer multi_host_support = Integer.valueOf(23);
    public static final Integer security_analyzer = Integer.valueOf(24);
    /**
     * A new code needs a value no other constant uses, since editions compare codes by value; e.g.
     * isGatewayFeature checks featureCode against 3.
     */
    public static final Integer exchange_server_integration = Integer.valueOf(25);
    public static final Integer pdf_document_manipulation = Integer.valueOf(26);
    public static final Integer pdf_generation = Integer.valueOf(27);

    /**
     * The private constructor leaves only the static constants for use.
     */
    private EFRConstants() {
    }
}
