package ca.synoza.clientapp_bh.gtfs;

import java.util.Map;

/**
 * This class is responsible for generating routes from GTFS
 * Map String, String: filename to string content
 */
public class TransitService {
    /**
     * The map passed in goes from GTFS file name to that file's full text content.
     */
    TransitService(Map<String,String> gtfsFiles){

    }
}
