package com.taltevel.taltevel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: launches MainActivity under Robolectric as Android does and, playing the Flutter UI,
 * sends the calls in -Dcalls ("method key=value ...; method ..."), printing each answer and event.
 * The device has granted VPN consent. Run only when named: mvn test -Dtest=TalteVelStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowTunnelBuilder.class)
public class TalteVelStart {
    @Test
    public void start() {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host(true);
        host.launch();
        for (String call : System.getProperty("calls", "version").split(";")) {
            String[] words = call.trim().split("\\s+");
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                arguments.put(pair[0], value.matches("true|false") ? (Object) Boolean.valueOf(value)
                        : value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
            }
            System.out.println("call " + call.trim());
            System.out.println("answer " + host.call(words[0], arguments));
        }
        host.waitFor(() -> false, 500);
    }
}
