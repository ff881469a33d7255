/*
 * Parses a customer list containing a duplicate customer and an entry that lacks fields, then
 * checks how many customers come out and that a fully specified one is among them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import static org.junit.Assert.assertEquals;

import java.util.Collection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.CustomerInfo;

/** The consultation customers the server lists: one entry per customer, kept up to a bad entry. */
@RunWith(RobolectricTestRunner.class)
public class CustomerResponseParserTest {

    @Test
    public void repeatedCustomersCollapseAndParsingStopsAtABadEntry() throws Exception {
        // The entries are 7, 7, 8, 9 and 10. Customer 9 has no image URL and no lastModified.
        JSONObject json = new JSONObject("{\"customerList\":["
                + "{\"customerId\":7,\"imageURL\":\"http://logo/7.png\",\"lastModified\":3},"
                + "{\"customerId\":7,\"imageURL\":\"http://logo/7.png\",\"lastModified\":3},"
                + "{\"customerId\":8,\"imageURL\":\"http://logo/8.png\",\"lastModified\":4},"
                + "{\"customerId\":9},"
                + "{\"customerId\":10,\"imageURL\":\"http://logo/10.png\",\"lastModified\":5}]}");

        Collection<CustomerInfo> customers = CustomerResponseParser.parseCustomers(json);

        // Two customers are expected: 7 counted once and 8. Parsing stops at customer 9, so
        // customer 10 is never reached.
        assertEquals(2, customers.size());
        // The expected customer is a freshly built CustomerInfo, so the check depends on
        // CustomerInfo's equals.
        assertEquals(true, customers.contains(new CustomerInfo.Builder()
                .setCustomerId(8).setImageUrl("http://logo/8.png").setLastModified(4).build()));
    }
}
