/*
 * Runs the recorded openWeb job and checks the CorpPass login URL it returns and its state
 * parameter.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.ProviderServer;
import host.Run;

class SgOpenWebTest {

    @Test
    void opensTheCorpPassLoginPageWithASignedState() throws Exception {
        String url = (String) Run.run(Files.readString(Path.of("runs/sg-openweb.json"))).result;
        // The login page is served by the provider server, under /iras/corppass/login.
        assertTrue(url.startsWith(ProviderServer.baseUrl() + "/iras/corppass/login?"), url);
        // The regex keeps only the state parameter's value, which is then URL-decoded.
        String state = URLDecoder.decode(url.replaceAll(".*[?&]state=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        // The state begins with the tenant URL and then the record id, separated by '#'.
        assertTrue(state.startsWith("https://tenant.example.com/ierp#9001#"), state);
        // The same verifier the callback uses accepts the state just signed.
        assertTrue(SingporeService.verifyCallbackState(state).isSuccess());
        // the record stays in process until the callback comes
        assertEquals("1", EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus"));
    }
}
