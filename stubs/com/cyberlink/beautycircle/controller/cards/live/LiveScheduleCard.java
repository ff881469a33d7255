// Stand-in for the maker's com.cyberlink.beautycircle.controller.cards.live.LiveScheduleCard.
package com.cyberlink.beautycircle.controller.cards.live;

public class LiveScheduleCard {
}
