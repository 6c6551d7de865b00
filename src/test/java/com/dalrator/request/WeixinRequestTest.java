/*
 * Checks WeixinRequest's OAuth2 sign-in against a local BackendServer. A code is traded for
 * tokens, the tokens fetch the user, and the refresh token gets new ones. The user's details are
 * then used to ask for share wording. An unknown code and a stopped server answer null.
 */
package com.dalrator.request;

import static com.dalrator.AppTestSupport.await;
import static com.dalrator.AppTestSupport.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrator.bean.OAuth2;
import com.dalrator.bean.WXShareWording;
import com.dalrator.bean.WeixinUser;
import com.dalrator.stub.BackendServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeixinRequestTest {
    private BackendServer backend;
    private final Map<String, Object> calls = new HashMap<>();
    private WeixinRequest request;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
        request = new WeixinRequest(RuntimeEnvironment.getApplication(),
                recorder(WeixinRequest.WeixinRequestCallback.class, calls));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void signInGetsTokensUserAndRefreshesThenShareIsWorded() throws Exception {
        // wx-code-1 is accepted by the backend; wx-code-unknown in the second test is not.
        request.weixinAccessToken("wx-code-1");
        OAuth2 token = await(calls, "onWeixinAccessToken");
        request.weixinGetUserInfo(token.accessToken, token.openId);
        WeixinUser user = await(calls, "onWeixinGetUserInfo");
        assertEquals("小明", user.nickname);

        request.weixinRefreshToken(token.refreshToken);
        OAuth2 refreshed = await(calls, "onWeixinRefreshToken");
        assertNotEquals(token.accessToken, refreshed.accessToken);
        // Refreshing replaced the access token, so asking with the old one now gives null.
        request.weixinGetUserInfo(token.accessToken, token.openId);
        assertNull(await(calls, "onWeixinGetUserInfo"));

        request.weixinShareWording("mobile-1", user.openId, user.nickname);
        WXShareWording wording = await(calls, "onWeixinShareWording");
        // The title of the wording begins with the nickname passed in.
        assertTrue(wording.title.startsWith("小明"));
    }

    @Test
    public void unknownCodeOrNoServerGiveNull() throws Exception {
        request.weixinAccessToken("wx-code-unknown");
        assertNull(await(calls, "onWeixinAccessToken"));

        backend.stop();
        // With the server stopped the share wording callback still comes, carrying null.
        request.weixinShareWording("mobile-1", "", "");
        assertNull(await(calls, "onWeixinShareWording"));
    }
}
