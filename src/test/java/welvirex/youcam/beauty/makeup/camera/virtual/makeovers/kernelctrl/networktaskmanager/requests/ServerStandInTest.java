/*
 * Each test starts a local AppServer, points YMKNetworkAPI at it through a system property and
 * builds a NetworkTaskManager that resolves every request's base URL through YMKNetworkAPI.
 * Requests are built by the app's own request and parser factories and run on the trampoline
 * scheduler, so blockingGet returns a parsed reply on the test thread. The tests seed the server
 * with settings or stored items first and then check what the replies carry. After each test, the
 * property and the saved init response are cleared, because YMKNetworkAPI keeps them statically.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParams;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import appserver.AppServer;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.NoticeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model.MakeupTemplate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;

/** The init call, the status call, a notice page, a template catalog request and a mail, sent through the app's request code to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {
    private AppServer server;
    private NetworkTaskManager manager;

    @Before
    public void startServer() throws Exception {
        // The URL is always read from server.url() after start, so no test depends on a fixed
        // port.
        server = AppServer.start(0);
        System.setProperty(YMKNetworkAPI.SERVER_PROPERTY, server.url());
        // Every request's base URL is resolved through YMKNetworkAPI, which reads the property set
        // just above.
        manager = new NetworkTaskManager(request -> Futures.immediateFuture(YMKNetworkAPI.getServerUrl()));
    }

    @After
    public void stopServer() {
        System.clearProperty(YMKNetworkAPI.SERVER_PROPERTY);
        // The init response is held statically, so it is cleared here to stop one test's init
        // reply from steering the next test's endpoint URLs.
        YMKNetworkAPI.setInitResponse(null);
        server.stop();
    }

    @Test
    public void initReplyPointsEveryEndpointAtTheServer() {
        // The init setting shapes the reply: a feature switch of "on" and an upgrade marked
        // mandatory.
        server.putSetting("init", JsonParser.parseString("{\"featureSwitch\":\"on\",\"upgradeInfo\":{\"mandatory\":true}}").getAsJsonObject());
        // The first lambda builds the init URL with its parameters. The second parses the reply,
        // wrapping any checked exception so that it can be thrown from inside the lambda.
        InitResponse init = new RequestTask.Builder<>(() -> {
            UrlParams params = new UrlParams(YMKNetworkAPI.getLocalServer() + "/service/V2/init");
            YMKNetworkAPI.appendInitParams(params);
            return params;
        }, response -> {
            try {
                return new InitResponse(response);
            } catch (Exception e) {
                throw ExceptionUtils.propagate(e);
            }
        }).buildSingle(manager, Schedulers.trampoline()).blockingGet();
        // Storing the init reply is what lets the endpoint getters, such as getSkuByGuidsUrl,
        // build their URLs from it.
        YMKNetworkAPI.setInitResponse(init);

        assertEquals(YMKNetworkAPI.ResponseStatus.OK, init.getStatus());
        assertEquals("on", init.getFeatureSwitch());
        assertEquals(true, init.getUpgradeInfo().mandatory);
        assertEquals(server.url() + "/service/V2/sku/getByGuids", YMKNetworkAPI.getSkuByGuidsUrl(true));
    }

    @Test
    public void templateCatalogReturnsTheStoredPatternsById() {
        JsonObject payload = JsonParser.parseString("{\"pattern\":{\"attr_guid\":\"guid-1\"}}").getAsJsonObject();
        // Two templates are stored under ids t1 and t2.
        server.put("templates", "t1", payload);
        server.put("templates", "t2", JsonParser.parseString("{\"pattern\":{\"attr_guid\":\"guid-2\"}}").getAsJsonObject());

        // The request asks for t1 and an id the server lacks. Only t1's pattern is expected back,
        // and t2 is never asked for.
        List<MakeupTemplate> patterns = new RequestTask.Builder<>(IdsParams.idsRequest(Arrays.asList("t1", "unknown")),
                IdsParams.templateResponseParser())
                .buildSingle(manager, Schedulers.trampoline())
                .blockingGet()
                .getPatterns();

        assertEquals(1, patterns.size());
        assertEquals("guid-1", patterns.get(0).attr_guid);
    }

    @Test
    public void statusReportsEachSkuTypesLastChange() {
        server.put("skus", JsonParser.parseString("{\"skuGUID\":\"S1\",\"type\":\"lipstick\",\"lastModified\":5}").getAsJsonObject());
        // Both SKUs are lipsticks, with lastModified 5 and 9. The status reply is expected to
        // collapse them into one entry for the type, carrying the later value, 9.
        server.put("skus", JsonParser.parseString("{\"skuGUID\":\"S2\",\"type\":\"lipstick\",\"lastModified\":9}").getAsJsonObject());
        // The extraVersion of 3 in the status setting is expected to come through unchanged in the
        // parsed reply.
        server.putSetting("status", JsonParser.parseString("{\"extraVersion\":3}").getAsJsonObject());

        CategoryResponse status = new RequestTask.Builder<>(ConfigRequests.configRequest(), ConfigRequests.configParser())
                .buildSingle(manager, Schedulers.trampoline())
                .blockingGet();

        assertEquals(1, status.getSkuStatusList().size());
        assertEquals("lipstick", status.getSkuStatusList().get(0).getType());
        assertEquals(9, status.getSkuStatusList().get(0).getLastModified());
        assertEquals(9, status.getLastModified());
        assertEquals(3, status.getExtraVersion());
        assertTrue(status.getTreeInfo().getLastModified() > 0);
    }

    @Test
    public void noticesComeOnePageAtATime() {
        for (int i = 1; i <= 3; i++) {
            // Three notices, n1 to n3, are stored with lastModified 10, 20 and 30.
            server.put("notices", JsonParser.parseString("{\"id\":\"n" + i + "\",\"lastModified\":" + i * 10 + "}").getAsJsonObject());
        }

        // Date(20) is 20 ms after the epoch, the same scale as the stored lastModified values.
        NoticeResponse page = new RequestTask.Builder<>(NoticeRequests.noticeParams(new Date(20), 1, 15), NoticeRequests.noticeParser())
                .buildSingle(manager, Schedulers.trampoline())
                .blockingGet();

        // The reply's total count and the number of notices it carries differ: two are counted,
        // but only one is returned.
        assertEquals(2, page.getTotalCount());
        assertEquals(1, page.getNotices().size());
    }

    @Test
    public void makeupItemPageOfACategoryIsStoredByItsId() {
        for (int i = 1; i <= 3; i++) {
            // Item 2 is in category 8, while items 1 and 3 are in category 7 with lastModified 1
            // and 3.
            server.put("makeupItems", JsonParser.parseString("{\"id\":" + i + ",\"guid\":\"mk" + i + "\",\"categoryId\":"
                    + (i == 2 ? 8 : 7) + ",\"lastModified\":" + i + "}").getAsJsonObject());
        }

        MakeupItemListResponse page = new RequestTask.Builder<>(GetMakeupItemList.getMakeupItemListRequest(7, 1, 5, GetMakeupItemList.Order.NEW),
                GetMakeupItemList.makeupItemListParser())
                .buildSingle(manager, Schedulers.trampoline())
                .blockingGet();
        // Each item in the returned page is saved under its own id, so it can be read back by that
        // id.
        for (MakeupItemMetadata item : page.getItems()) {
            MakeupItemDAO.save(YmkDatabaseHelper.getWritableDatabase2(), item.getId(), item);
        }

        // The page is expected to hold one of the two category-7 items, the one with id 3 and guid
        // mk3.
        assertEquals(1, page.getItems().size());
        assertEquals("mk3", MakeupItemDAO.getById(YmkDatabaseHelper.getReadableDatabase2(), 3).getGuid());
    }

    @Test
    public void mailReachesTheServerWithEveryReceiver() {
        new RequestTask.Builder<>(MailRequest.mailRequest("shop@example.com", Arrays.asList("a@example.com", "b@example.com"),
                "Your look", "Products you tried"), MailRequest.mailConverter())
                .buildSingle(manager, Schedulers.trampoline())
                .blockingGet();

        assertEquals(1, server.getMails().size());
        // The receivers are expected to arrive as a single comma-joined value under the
        // "receviers" key, in the order they were given.
        assertEquals("a@example.com,b@example.com", server.getMails().get(0).get("receviers"));
        assertEquals("Your look", server.getMails().get(0).get("subject"));
    }

    @Test
    public void adUnitAndBannerRequestsSendEveryAdUnitId() {
        // The request is built without being sent, and its parameters are inspected directly.
        UrlParams params = AdUnitRequests.adUnitRequest(Arrays.asList("PF_YMK_A", "PF_YMK_B"), false).get();
        assertEquals(Arrays.asList("PF_YMK_A", "PF_YMK_B"), adUnitIds(params));

        BannerUtils.BannerAdUnitType brands = BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND;
        // The banner request for the landing-brand type is expected to send exactly the ad unit
        // ids that the type lists.
        assertEquals(brands.getAdUnitIds(), adUnitIds(BannerRequests.bannerRequestWithIds(brands, null, null).get()));
    }

    /**
     * Collects the value of each "adUnitIDs" parameter in order, one entry per repeated key.
     */
    private static List<String> adUnitIds(UrlParams params) {
        return params.getParams().stream()
                .filter(entry -> entry.getKey().equals("adUnitIDs")).map(Map.Entry::getValue).collect(Collectors.toList());
    }
}
