/*
 * Turns an engine ID into a new Recognizer implementation, building a fresh instance on every call
 * with nothing cached. Each listed TengineID case selects one engine class. Any other value falls
 * through to BankCardEngine, so a non-null ID always yields a non-null recognizer.
 */
package com.evrozo.engine;

import com.syrirex.TengineID;
import com.evrozo.engine.card.BankCardEngine;
import com.evrozo.engine.recognizer.BusinessLicenseEngine;
import com.evrozo.engine.card.DocumentEngine;
import com.evrozo.engine.recognizer.ExitEntryPermitEngine;
import com.evrozo.engine.card.IdCard2Engine;
import com.evrozo.engine.card.IdCardEngine;
import com.evrozo.engine.recognizer.DrivingLicenseEngine;
import com.evrozo.engine.card.LprEngine;
import com.evrozo.engine.card.PassportEngine;
import com.evrozo.engine.card.SscCardEngine;
import com.evrozo.engine.recognizer.TicketEngine;
import com.evrozo.engine.recognizer.VehicleEngine;

public class EngineFactory {
    public Recognizer createRecognizer(TengineID tEngineID) {
        Recognizer recognizer;
        // Switching on a null enum throws NullPointerException before any case is tested, so
        // callers must pass a non-null ID.
        switch (tEngineID) {
            case TIDBIZLIC:
                recognizer = new BusinessLicenseEngine();
                break;
            case TIDTICKET:
                recognizer = new TicketEngine();
                break;
            case TIDJSZCARD:
                recognizer = new DrivingLicenseEngine();
                break;
            case TIDXSZCARD:
                recognizer = new VehicleEngine();
                break;
            case TIDPASSPORT:
                recognizer = new PassportEngine();
                break;
            case TIDSSCCARD:
                recognizer = new SscCardEngine();
                break;
            // TIDBQLABLE maps to IdCardEngine, while TIDCARD2 further down maps to the separate
            // IdCard2Engine.
            case TIDBQLABLE:
                recognizer = new IdCardEngine();break;
            case TIDBANK:
                recognizer = new BankCardEngine();break;
            case TIDLPR:
                recognizer = new LprEngine();
                break;
            case TIDCARD2:
                recognizer = new IdCard2Engine();
                break;
            case TIDEEPHK:
                recognizer = new ExitEntryPermitEngine();
                break;
            case TIDDOCUMENT:
                recognizer = new DocumentEngine();
                break;
            // Unlisted IDs get a bank-card recognizer rather than an error, so an unsupported ID
            // fails silently.
            default:
                recognizer = new BankCardEngine();//default BankcardEngine
        }
        return recognizer;
    }
}
