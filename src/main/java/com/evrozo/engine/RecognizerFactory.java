/*
 * Picks which document recognizer handles an engine identifier, so callers can work through the
 * Recognizer interface whatever the card or document type. Each supported identifier maps to one
 * concrete recognizer class, and anything else falls back to bank-card recognition.
 */
package com.evrozo.engine;

import com.syrirex.TengineID;
import com.evrozo.engine.recognizer.BankCardRecognizer;
import com.evrozo.engine.recognizer.BusinessLicenseEngine;
import com.evrozo.engine.recognizer.DrivingLicenseEngine;
import com.evrozo.engine.recognizer.ExitEntryPermitEngine;
import com.evrozo.engine.recognizer.IdCardEngine;
import com.evrozo.engine.recognizer.PassportEngine;
import com.evrozo.engine.recognizer.PlateEngine;
import com.evrozo.engine.recognizer.SscCardEngine;
import com.evrozo.engine.recognizer.TicketEngine;
import com.evrozo.engine.recognizer.VehicleEngine;

/**
 * 识别器工厂
 */
public class RecognizerFactory {
    /**
     * Builds a new instance on every call and caches nothing, so two callers never share one
     * recognizer or the result it stores.
     */
    public Recognizer createRecognizer(TengineID tengineID) {
        Recognizer recognizer = null;
        // A null tengineID makes this enum switch throw NullPointerException before any case is
        // tried.
        switch (tengineID) {
            /**银行**/
            case TIDBANK:
                recognizer = new BankCardRecognizer();
                break;
            /**身份证**/
            case TIDCARD2:
                recognizer = new IdCardEngine();
                break;
            /**车牌**/
            case TIDLPR:
                recognizer = new PlateEngine();
                break;
            /**驾驶证**/
            case TIDJSZCARD:
                recognizer = new DrivingLicenseEngine();
                break;
            /**行驶证**/
            case TIDXSZCARD:
                recognizer = new VehicleEngine();
                break;
            /**车票**/
            case TIDTICKET:
                recognizer = new TicketEngine();
                break;
            /**社保卡**/
            case TIDSSCCARD:
                recognizer = new SscCardEngine();
                break;
            /**护照**/
            case TIDPASSPORT:
                recognizer = new PassportEngine();
                break;
            /**营业执照**/
            case TIDBIZLIC:
                recognizer = new BusinessLicenseEngine();
                break;
            /**港澳通行证**/
            case TIDEEPHK:
                recognizer = new ExitEntryPermitEngine();
                break;
            // Identifiers with no case of their own get a bank-card recognizer instead of null, so
            // every path returns a non-null recognizer.
            default:
                recognizer = new BankCardRecognizer();
                break;
        }
        return recognizer;
    }
}
