// Stand-in for the maker's com.cyberlink.beautycircle.controller.cards.live.LiveBrandScheduleCard.
package com.cyberlink.beautycircle.controller.cards.live;

public class LiveBrandScheduleCard {
}
