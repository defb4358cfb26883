/*
 * Tests EpgEnricher after refreshNow has run against the Stubs feeds before each test. Every
 * listed channel id resolves, and id lookup forgives case and separators. Name lookup keeps
 * channel numbers apart, the player's lookup objects return the same programmes, and channel names
 * normalise as expected.
 */
package com.drabevik.tv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class EpgEnricherTest {
    private val ctx get() = TestEnv.ctx
    /**
     * Programme titles expected for Sky Sports 1, in this order.
     */
    private val sky = listOf("Premier League Live", "Football Tonight", "Transfer Talk")

    @Before fun refresh() {
        Stubs.start()
        EpgEnricher.refreshNow(ctx)
    }

    @Test fun refreshCachesEveryChannelOfTheFeeds() {
        val ids = listOf("TF1.fr", "France2.fr", "SkySports1.uk", "SkySports10.uk", "BBCOne.uk", "GBBC1200001Z", "StarPlus.in",
            "SuperSportGrandstand.za", "plex-classic-movies", "stirr-city-news")
        assertTrue(ids.all { EpgEnricher.lookup(ctx, it)?.isNotEmpty() == true })
        // 7 feeds answer; the 5 sources without a URL fail.
        assertEquals("EPG enrichment: 10 channels, sources ok=7 fail=5, 0 h old", EpgEnricher.stats(ctx))
    }

    @Test fun lookupMatchesIdInAnyCaseOrSpelling() {
        assertEquals(sky, EpgEnricher.lookup(ctx, "skysports1.UK")?.map { it.title })
        // Underscores and case differences still reach SkySports1.uk.
        assertEquals(sky, EpgEnricher.lookup(ctx, "Sky_Sports_1.uk")?.map { it.title })
        // An id with no programmes gives null, not an empty list.
        assertNull(EpgEnricher.lookup(ctx, "News24.uk"))
    }

    /** "Sky Sports 10" shares the words but not the number: its programmes stay out. */
    @Test fun lookupByNameFindsChannelOfThatName() {
        assertEquals(sky, EpgEnricher.lookupByName(ctx, "Sky Sports 1")?.map { it.title })
    }

    @Test fun playerLookupsReturnTheProgrammes() {
        // Only constructed, not set up: the lookups are handed the activity without its lifecycle
        // running.
        val player = Robolectric.buildActivity(PlayerActivity::class.java).get()
        runBlocking {
            assertEquals(sky, EpgTvgLookup(player, "SkySports1.uk")().map { it.title })
            assertEquals(sky, EpgNameLookup(player, "Sky Sports 1")().map { it.title })
        }
    }

    @Test fun normalisationIgnoresJoinsCaseAccentsAndShortPrefix() {
        val n = EpgEnricher::normaliseChannelName
        // Worked: a change from lower to upper case and a change from letter to digit each become
        // a space.
        assertEquals("sky sports 1", n("SkySports1"))
        assertEquals(n("Sky Sports 1"), n("UK: SKY sports 1"))
        assertEquals(n("Tele Sport"), n("Télé Sport"))
        // Only a short prefix before the colon is dropped, so this long one stays in the name.
        assertNotEquals(n("Sky Sports 1"), n("A very long prefix: Sky Sports 1"))
    }
}
