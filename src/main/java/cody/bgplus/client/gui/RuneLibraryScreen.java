package cody.bgplus.client.gui;

import cody.bgplus.client.features.AltarFeature;
import cody.bgplus.client.rune.RuneEntry;
import cody.bgplus.client.rune.RuneFit;
import cody.bgplus.client.rune.RuneIndex;
import cody.bgplus.client.rune.RuneScan;
import cody.bgplus.client.tooltips.StatTiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Rune Library - a three-pane browser over the rune inventory. The left rail lists
 * rune KINDS (drill into one kind and every owned SKU under it) or the rolled STATS
 * (pin stats to filter by); the grid shows owned SKUs with counts; the right pane shows
 * the selected rune's name, rarity and stat rolls. Its bottom storage section has a
 * Bundle slot, an Item slot (the "best runes for this item" fit picker) and a Rune slot;
 * Bundle and Rune are placeholders.
 *
 * <p>Layout is fluid: panes scale to the GUI size and grow with it in fullscreen.
 * All data comes from {@link RuneScan}.
 */
@Environment(EnvType.CLIENT)
public class RuneLibraryScreen extends class_437 {

	/** Dark palette. */
	private static final int VEIL          = 0xFF0A0A12; // the backdrop veil over the world
	private static final int PANEL         = 0xFF161C27;
	private static final int PANEL_SEL     = 0xFF2A3340;
	private static final int DETAIL_BG     = 0xFF12161F; // recessed surface (detail hub)
	private static final int BORDER        = 0xFF2A313E;
	private static final int GOLD          = 0xFFFFD76B;
	private static final int HOVER         = 0xFF20202C;

	private final class_437 parent;
	private List<RuneScan.Agg> all;

	/** Origin subtitle - where this snapshot came from. */
	private final String source;

	/** Refresh callback; null hides the Refresh button. */
	private final Runnable onRefresh;
	/** Publish callback; null hides the Publish button. */
	private final Runnable onPublish;
	
	/** Deposit callback; null hides the Deposit button. */
	private Runnable onDeposit = null;

	/** Optional hook to set {@link #onDeposit}. */
	public void setOnDeposit(Runnable r) { onDeposit = r; }
	/** Header button rects - null when not wired. */
	private int[] refreshRect = null, publishRect = null, depositRect = null;

	/** A rune kind in the rail, with its owned count. */
	@Environment(EnvType.CLIENT)
	private record Kind(String label, int count) {}
	
	private List<Kind> kinds = new ArrayList<>();
	private int selKindIdx = 0;
	/** Selected SKU key; resolved against {@link #all}. null = none chosen. */
	private String selRuneKey = null;

	private class_342 searchBox;
	private int railScroll = 0, cardScroll = 0;
	
	/** Empty = browse mode; non-empty = the held gear this grid is ranking fit for. */
	private class_1799 fitTarget = class_1799.field_8037;
	private StatTiers.Theme fitTheme = null;
	private String fitName = "";
	/** The fit target's rune-slot tier; a rune of a higher rank cannot roll on it. */
	private int fitGearTier = 0;
	/** Runes hidden by the last grid pass because their rank exceeds {@link #fitGearTier} - surfaced faintly, never recommended. */
	private int fitHidden = 0;
	/** Cross-rune score cache for the open target (memoized per fit target). */
	private final Map<String, RuneFit.Fit> fits = new HashMap<>();

	// Computed layout (rects) - rebuilt each frame.
	private int railX, railW, railTop, railBottom, railMaxScroll;
	private int cardsX, cardsW, cardsTop, cardsBottom, cardMaxScroll;

	private final List<int[]> railRects = new ArrayList<>();
	private final List<int[]> cardRects = new ArrayList<>();
	private final List<String> cardKeys = new ArrayList<>();
	private int[] itemSlotRect = null;

	/** Left-rail mode: browse by KIND, or by the stat ROLLS you are hunting. */
	@Environment(EnvType.CLIENT)
	private enum RailMode { KINDS, STATS }
	/** Current rail mode - drives what the rail shows and what a click means. */
	private RailMode railMode = RailMode.KINDS;

	/** A rolled stat label with how many owned runes carry it. */
	@Environment(EnvType.CLIENT)
	private record StatRow(String label, int count) {}
	
	/** Owned runes' rolled stats, aggregated + ordered by count; the STATS rail lists these. */
	private List<StatRow> statRows = new ArrayList<>();
	/** Stat-roll search, accumulated like a hunt list: click a stat (rail or detail rows)
	 *  to pin it, again to unpin. The grid keeps only runes carrying every pin (label, ignoring case). */
	private final Set<String> statFilters = new LinkedHashSet<>();
	
	private final List<int[]> detailStatRects = new ArrayList<>();
	
	private final List<String> detailStatLabels = new ArrayList<>();
	/** Rail tab rects. */
	private int[] kindsTabRect = null, statsTabRect = null;
	/** "Clear pins" button rect - null when nothing is pinned. */
	private int[] clearPinsRect = null;
	/** Top of the rail's list region - drawn rows cannot be clicked above this. */
	private int railListTop;

	@Environment(EnvType.CLIENT)
	public static final class ShopMode {
		public final String code;
		public boolean isOwner;
		public Set<String> reservedByYou = new HashSet<>();
		public Consumer<String> onReserve;
		public Consumer<String> onRelease;
		public ShopMode(String code) { this.code = code; }
	}
	/** null = normal library; non-null = viewing a shop. */
	private ShopMode shop = null;
	private int[] reserveBtnRect = null;

	/** Flip the library into shop-browse mode. Call after construction. */
	public void setShop(ShopMode s) { this.shop = s; }
	/** The shop being browsed, or null for the plain library. */
	public ShopMode shop() { return shop; }

	/** Called with the selected rune's key when Locate is clicked. */
	private Consumer<String> onLocate = null;

	/** Called with the selected rune's key when Withdraw is clicked. */
	private Consumer<String> onWithdraw = null;

	private int[] locateBtnRect = null;
	private int[] withdrawBtnRect = null;

	/** Setters called after construction (mirrors setShop/setOnDeposit). */
	public void setOnLocate(Consumer<String> c) { this.onLocate = c; }
	public void setOnWithdraw(Consumer<String> c) { this.onWithdraw = c; }

	/** Stack under the cursor this frame, drawn last so it floats over the panes. */
	private class_1799 hoverStack = class_1799.field_8037;

	private static final int CARD_H = 32, CARD_STEP = 36, RAIL_STEP = 22;
	
	/** Beyond this many blocks from the altar, Refresh warns that it cannot scan the whole room. */
	private static final double ON_ALTAR_DIST = 3.5;

	public RuneLibraryScreen(class_437 parent, List<RuneScan.Agg> runes, String source) {
		this(parent, runes, source, null, null);
	}

	public RuneLibraryScreen(class_437 parent, List<RuneScan.Agg> runes, String source,
			Runnable onRefresh, Runnable onPublish) {
		super(class_2561.method_43470("Rune Library"));
		
		this.parent = parent;
		this.all = runes;
		this.source = source == null ? "" : source;
		this.onRefresh = onRefresh;
		this.onPublish = onPublish;
	}

	/** Push a fresh rune snapshot in; clamps the kind selection so a shrunken list cannot strand it. */
	public void externalRefresh(List<RuneScan.Agg> fresh) {
		if (fresh != null) all = fresh;
		buildKinds();
		fits.clear();
		// Refilling the fit cache right away means every rune in the new snapshot is scored
		// against the current target before the next frame sorts the grid.
		if (fitMode()) for (RuneScan.Agg a : all) fitOf(a.rune());
		// A rebuilt kind list may be shorter than before; without this reset cards() would index
		// past its end. Index 0 is always the "All runes" row.
		if (selKindIdx >= kinds.size()) selKindIdx = 0;
	}

	@Override
	protected void method_25426() {
		buildKinds();
		int sw = 240;
		// Fixed searchbox - the grid, not this, absorbs resize/fullscreen growth.
		
		searchBox = new class_342(field_22793, field_22789 - 10 - sw, 9, sw, 16, class_2561.method_43470("Search"));
		
		searchBox.method_47404(class_2561.method_43470("name / rank / stat  e.g. violence 4 critical"));
		
		searchBox.method_1880(64);
		
		// Any edit to the search text jumps the grid back to the top, since the filtered list
		// changes.
		searchBox.method_1863(s -> cardScroll = 0);
		
		method_37063(searchBox);

		// The guide button opens the shop guide in shop mode, so setShop must run before init.
		method_37063(GuideButton.create(this, shop != null ? "rune-shops" : "rune-vault", field_22789 - 10 - GuideButton.W, field_22790 - 20));
	}

	private void buildKinds() {
		kinds = new ArrayList<>();
		int total = all.stream().mapToInt(RuneScan.Agg::count).sum();
		kinds.add(new Kind("All runes", total));
		
		for (var e : RuneIndex.countByKind(all).entrySet())
			kinds.add(new Kind(e.getKey(), e.getValue()));
		// The stat index is built from owned runes' rolled stats - it is what the rail shows
		// in STATS mode, and it changes whenever the rune list does.
		buildStats();
	}

	/** Aggregate every owned rune's stat rolls into {@link #statRows} (label -> count of
	 *  owned runes carrying it), then sort by count. */
	private void buildStats() {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (RuneScan.Agg a : all)
			for (RuneEntry.Stat s : a.rune().stats())
				counts.merge(s.label(), a.count(), Integer::sum);
		statRows = new ArrayList<>();
		for (var e : counts.entrySet()) statRows.add(new StatRow(e.getKey(), e.getValue()));
		statRows.sort((x, y) -> {
			int c = Integer.compare(y.count(), x.count());
			return c != 0 ? c : x.label().compareToIgnoreCase(y.label());
		});
	}

	/** Is this stat currently one of the rail's pins? */
	private boolean isPinned(String label) {
		for (String f : statFilters) if (f.equalsIgnoreCase(label)) return true;
		return false;
	}

	/** Toggle a stat pin (rail row or detail row) and reset the grid scroll. */
	private void togglePin(String label) {
		for (String f : statFilters) {
			// Removal happens through the matching stored entry and returns at once, so the set is
			// never changed while its iterator keeps going.
			if (f.equalsIgnoreCase(label)) { statFilters.remove(f); cardScroll = 0; return; }
		}
		// Pins are compared ignoring case, so the set never holds two case variants of one label.
		statFilters.add(label);
		cardScroll = 0;
	}

	/** Cards to draw: the selected kind's slice of the list, filtered by the search box,
	 *  the fit target and the stat pins. */
	private List<RuneScan.Agg> cards() {
		List<RuneScan.Agg> base;
		// Index 0 is the synthetic "All runes" row, so it shows the whole list instead of matching
		// a kind label.
		if (selKindIdx <= 0) {
			base = all;
		} else {
			String label = kinds.get(selKindIdx).label();
			base = new ArrayList<>();
			for (var a : all) if (a.rune().display().equals(label)) base.add(a);
		}
		
		List<RuneScan.Agg> out = RuneIndex.search(base, searchBox == null ? "" : searchBox.method_1882());
		// Reset every pass so the subtitle and empty-grid message reflect only the runes hidden by
		// this filtering.
		fitHidden = 0;
		if (fitMode()) {
			// Fitness-ranked mode: hide every rune the target gear cannot take (rune rank vs
			// the gear's tier), then order the survivors by fit score, primary count, then
			// stack count. Off-theme runes stay visible, just sink to the bottom.
			List<RuneScan.Agg> kept = new ArrayList<>();
			for (var a : out) {
				// Hidden counts add stack counts, not distinct SKUs: a hidden rune held x3 adds 3.
				if (compatible(a.rune())) kept.add(a); else fitHidden += a.count();
			}
			// Order is score descending, then primary-stat count descending, then stack size
			// descending; equal keys keep their search order because List.sort is stable.
			kept.sort((x, y) -> {
				RuneFit.Fit fx = fitOf(x.rune()), fy = fitOf(y.rune());
				int c = Double.compare(fy.score(), fx.score());
				if (c != 0) return c;
				c = Integer.compare(fy.primary(), fx.primary());
				if (c != 0) return c;
				return Integer.compare(y.count(), x.count());
			});
			out = kept;
		}
		// Stat-roll pins: keep runes carrying EVERY pinned stat (label, ignoring case). Applies in
		// every mode - composable with fit mode above.
		if (!statFilters.isEmpty()) {
			// A rune qualifies only when it matches every pin; statMatch counts each pin at most
			// once, so duplicate stat rows on a rune cannot inflate the match count.
			int need = statFilters.size();
			List<RuneScan.Agg> kept = new ArrayList<>();
			for (var a : out) if (statMatch(a.rune()) == need) kept.add(a);
			out = kept;
		}
		return out;
	}

	/** How many of the pinned stats this rune carries (label match, ignoring case). */
	private int statMatch(RuneEntry r) {
		if (statFilters.isEmpty()) return 0;
		int n = 0;
		for (String f : statFilters)
			for (RuneEntry.Stat s : r.stats()) if (s.label().equalsIgnoreCase(f)) { n++; break; }
		return n;
	}

	/** True when a held gear stack is targeting the grid. */
	private boolean fitMode() { return !fitTarget.method_7960() && fitTheme != null; }

	/** Cross-rune fit, memoized per target. */
	private RuneFit.Fit fitOf(RuneEntry r) {
		// Cached by rune key and valid only for the current fitTheme; every change of target or
		// snapshot must clear fits, or stale scores would sort the grid.
		return fits.computeIfAbsent(r.key(), k -> RuneFit.score(fitTheme, r));
	}

	/** Can this rune's rank roll on the open fit target's tier? */
	private boolean compatible(RuneEntry r) { return RuneFit.rankFits(r.rank(), fitGearTier); }

	/** Item-slot click: hold gear to target the grid at it; click again (or empty hand) to clear. */
	private void toggleFitTarget() {
		class_310 mc = class_310.method_1551();
		class_1799 held = mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
		// A click while fitting always clears, even with gear in hand; an empty hand also clears.
		if (fitMode() || held.method_7960()) {
			fitTarget = class_1799.field_8037; fitTheme = null; fitName = ""; fitGearTier = 0;
		} else {
			// The held stack is copied so later changes to the player's hand cannot retarget the
			// grid.
			fitTarget = held.method_7972();
			fitTheme = RuneFit.themeFor(fitTarget);
			fitName = RuneFit.nameOf(fitTarget);
			fitGearTier = RuneFit.tierOf(fitTarget);
		}
		fits.clear();
		cardScroll = 0;
		// The previous selection may be hidden by the new filter; renderCards reselects the first
		// card.
		selRuneKey = null;
	}

	private String themeLabel() {
		if (fitTheme == null) return "";
		if (!fitTheme.isProfession()) return "Combat gear";
		String p = fitTheme.profession();
		// Assumes a non-empty profession name; it is shown with its first letter kept and the rest
		// lowercased.
		return p.charAt(0) + p.substring(1).toLowerCase(Locale.ROOT) + " gear";
	}

	/** The background is drawn once, at the top of render; the base render's own call draws nothing. */
	@Override
	public void method_25420(class_332 g, int mx, int my, float delta) {
	}

	@Override
	public void method_25394(class_332 g, int mx, int my, float delta) {
		super.method_25420(g, mx, my, delta);
		g.method_25294(0, 0, field_22789, field_22790, VEIL);
		// Hit rects are rebuilt from scratch each frame; input always acts on the layout drawn
		// last.
		railRects.clear(); cardRects.clear(); cardKeys.clear();
		
		hoverStack = class_1799.field_8037;

		g.method_51433(field_22793, "\u00a76\u00a7lRune Library", 12, 12, GOLD, false);
		
		List<RuneScan.Agg> cards = cards();
		int shownN = cards.stream().mapToInt(RuneScan.Agg::count).sum();
		int allN = all.stream().mapToInt(RuneScan.Agg::count).sum();
		
		String sub = fitMode()
				
				? "\u00a7eBest runes for \u00a7f" + trim(fitName, 160) + " \u00a78\u00b7 " + themeLabel()
					+ (fitGearTier > 0 ? " \u00a78\u00b7 Tier " + fitGearTier : "")
					+ (fitHidden > 0 ? " \u00a78\u00b7 \u00a77" + fitHidden + " too-high-tier hidden" : "")
				: "\u00a77" + shownN + " / " + allN + " runes" + (source.isEmpty() ? "" : "  \u00b7  " + source);
		
		g.method_51433(field_22793, sub, 12 + field_22793.method_1727("Rune Library ") + 8, 13, 0xFF8B93A0, false);
		g.method_25294(10, 28, field_22789 - 10, 29, 0x33FFAA00);

		// ── header buttons, right to left: [Refresh] [Publish] [Deposit] ──
		refreshRect = publishRect = null;
		
		// Header buttons start left of the fixed 240px search box plus its 10px margin and a 6px
		// gap.
		int btnRight = field_22789 - 10 - 240 - 6; // search box occupies [width-250, width-10]
		if (onRefresh != null) {
			// Refresh scans the WHOLE vault room, which is only accurate when this screen
			// is open ON the altar - warn (but leave it clickable) when off-altar.
			
			double dist = onPublish != null ? AltarFeature.altarDistance() : -1;
			boolean offAltar = dist >= 0 && dist > ON_ALTAR_DIST;
			int bw = 62, bh = 16;
			
			int bx = btnRight - bw, by = 9;
			
			boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
			
			g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
			
			drawBorder(g, bx, by, bx + bw, by + bh, offAltar ? 0xFFE8B84D : (hov ? GOLD : BORDER));
			
			g.method_25300(field_22793, offAltar ? "\u00a76Refresh" : "\u00a7eRefresh", bx + bw / 2, by + 4, 0xFFFFFFFF);
			
			refreshRect = new int[]{bx, by, bx + bw, by + bh};
			btnRight = bx - 6;
			
			if (offAltar) g.method_25300(field_22793,
					"\u00a76Stand on the altar to scan the whole room \u00a78(you're " + (int) Math.round(dist) + " away)", field_22789 / 2, 9 + 16 + 6, 0xFFFFFFFF);
		}
		
		if (onPublish != null) {
			int bw = 58, bh = 16;
			
			int bx = btnRight - bw, by = 9;
			
			boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
			g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
			drawBorder(g, bx, by, bx + bw, by + bh, hov ? GOLD : BORDER);
			g.method_25300(field_22793, "\u00a7aPublish", bx + bw / 2, by + 4, 0xFFFFFFFF);
			publishRect = new int[]{bx, by, bx + bw, by + bh};
			btnRight = bx - 6;
		}

		// Deposit, left of Publish.
		depositRect = null;
		if (onDeposit != null) {
			int bw = 62, bh = 16; int bx = btnRight - bw, by = 9;
			boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
			g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
			drawBorder(g, bx, by, bx + bw, by + bh, hov ? GOLD : BORDER);
			g.method_25300(field_22793, "\u00a7bDeposit", bx + bw / 2, by + 4, 0xFFFFFFFF);
			depositRect = new int[]{bx, by, bx + bw, by + bh};
		}

		int top = 38, bottom = field_22790 - 22, pad = 10;
		
		railW = 132;
		
		railX = pad; railTop = top; railBottom = bottom;
		
		// The detail pane is a third of the width held between 180 and 240px; the card grid takes
		// whatever width is left.
		int detailW = Math.max(180, Math.min(240, field_22789 / 3));
		
		int detailX = field_22789 - pad - detailW;
		
		cardsX = railX + railW + 10;
		
		cardsW = (detailX - 12) - cardsX;
		
		cardsTop = top; cardsBottom = bottom;

		renderRail(g, mx, my, top, bottom);
		renderCards(g, mx, my, cards, top, bottom);
		renderDetail(g, mx, my, detailX, detailW, top, bottom);

		g.method_25300(field_22793, fitMode()
						? "\u00a77Ranked by fit for your held item \u00b7 click the Item slot again to clear \u00b7 Esc closes"
						: "\u00a77Hold gear + click the Item slot for \"best runes for this item\" \u00b7 search \u00b7 Esc closes",
				field_22789 / 2, field_22790 - 11, 0xFF8B909C);

		// Widgets draw after the panes so the search box sits on top, and the item tooltip is
		// drawn after that.
		super.method_25394(g, mx, my, delta);
		
		// Tooltip last, on top of every pane and widget.
		if (!hoverStack.method_7960()) g.method_51446(field_22793, hoverStack, mx, my);
	}

	// ── RAIL ──
	
	private void renderRail(class_332 g, int mx, int my, int top, int bottom) {
		// Mode tabs: Kinds (the rune-kind index) | Stats (the ROLLS you are hunting).
		int tabH = 15, halfW = railW / 2;
		
		kindsTabRect = new int[]{railX, top, railX + halfW, top + tabH};
		statsTabRect = new int[]{railX + halfW, top, railX + railW, top + tabH};
		drawTab(g, kindsTabRect, "Kinds", railMode == RailMode.KINDS, mx, my);
		drawTab(g, statsTabRect, "Stats", railMode == RailMode.STATS, mx, my);

		int listTop = top + tabH + 3;
		clearPinsRect = null;
		if (railMode == RailMode.STATS && !statFilters.isEmpty()) {
			clearPinsRect = new int[]{railX, listTop, railX + railW, listTop + 12};
			
			g.method_25294(railX, listTop, railX + railW, listTop + 12,
					in(clearPinsRect, mx, my) ? HOVER : PANEL);
			
			g.method_51433(field_22793, "\u00a7cClear pins \u00a78(" + statFilters.size() + ")",
					railX + 8, listTop + 2, 0xFFFFFFFF, false);
			listTop += 14;
		}
		railListTop = listTop;

		boolean kindsMode = railMode == RailMode.KINDS;
		int n = kindsMode ? kinds.size() : statRows.size();
		// Scroll range is content height minus visible list height, never negative; it is
		// reclamped here because the row count or window size may have changed.
		railMaxScroll = Math.max(0, n * RAIL_STEP - (bottom - listTop));
		railScroll = Math.max(0, Math.min(railScroll, railMaxScroll));
		g.method_44379(railX, listTop, railX + railW, bottom);
		
		int ry = listTop - railScroll;
		for (int i = 0; i < n; i++) {
			String label; int count; boolean active;
			if (kindsMode) {
				Kind k = kinds.get(i); label = k.label(); count = k.count(); active = i == selKindIdx;
			} else {
				StatRow s = statRows.get(i); label = s.label(); count = s.count(); active = isPinned(label);
			}
			if (ry + 20 > listTop && ry < bottom) { // culled when off-screen
				boolean hov = mx >= railX && mx < railX + railW
						&& my >= Math.max(ry, listTop) && my < Math.min(ry + 20, bottom);
				
				g.method_25294(railX, ry, railX + railW, ry + 20,
						active ? PANEL_SEL : (hov ? HOVER : PANEL));
				
				g.method_25294(railX, ry, railX + 3, ry + 20, active ? GOLD : BORDER);
				g.method_51433(field_22793, (active ? "\u00a7f" : "\u00a77") + trim(label, railW - 36),
						railX + 8, ry + 2, 0xFFFFFFFF, false);
				
				g.method_51433(field_22793, "\u00a78" + count + (!kindsMode && active ? " \u00a76pinned" : ""),
						railX + 8, ry + 11, 0xFF6A6A78, false);
			}
			// Rects are recorded for culled rows too, so index i always matches kinds or statRows
			// index i.
			railRects.add(new int[]{railX, ry, railX + railW, ry + 20});
			ry += RAIL_STEP;
		}
		g.method_44380();
		scrollThumb(g, railX + railW - 2, listTop, bottom, railScroll, railMaxScroll, 0xFF5A5A6A);
	}

	/** Draw one rail mode tab (active tab = lifted bg + gold bar). */
	private void drawTab(class_332 g, int[] r, String label, boolean active, int mx, int my) {
		boolean hov = in(r, mx, my);
		g.method_25294(r[0], r[1], r[2], r[3], active ? PANEL_SEL : (hov ? HOVER : PANEL));
		g.method_25294(r[0], r[3] - 1, r[2], r[3], active ? GOLD : BORDER);
		g.method_25300(field_22793, (active ? "\u00a7f" : "\u00a77") + label,
				(r[0] + r[2]) / 2, r[1] + 3, 0xFFFFFFFF);
	}

	// ── CARD GRID ──
	
	private void renderCards(class_332 g, int mx, int my, List<RuneScan.Agg> cards, int top, int bottom) {
		// Keep the selection valid against the (possibly filtered) card set.
		if (selRuneKey == null || cards.stream().noneMatch(a -> a.rune().key().equals(selRuneKey)))
			selRuneKey = cards.isEmpty() ? null : cards.get(0).rune().key();

		cardMaxScroll = Math.max(0, cards.size() * CARD_STEP - (bottom - top));
		cardScroll = Math.max(0, Math.min(cardScroll, cardMaxScroll));
		
		g.method_44379(cardsX, top, cardsX + cardsW, bottom);
		if (cards.isEmpty()) {
			String msg = all.isEmpty() ? "\u00a78No runes here."
					: (fitMode() && fitHidden > 0)
						? "\u00a78None of your runes fit Tier " + fitGearTier + " gear."
						: "\u00a78No runes match.";
			g.method_25300(field_22793, msg, cardsX + cardsW / 2, top + 24, 0xFFFFFFFF);
		}
		int cy = top - cardScroll;
		
		for (RuneScan.Agg a : cards) {
			RuneEntry r = a.rune();
			if (cy + CARD_H > top && cy < bottom) { // culled when off-screen
				boolean sel = r.key().equals(selRuneKey);
				
				boolean hov = mx >= cardsX && mx < cardsX + cardsW
						&& my >= Math.max(cy, top) && my < Math.min(cy + CARD_H, bottom);
				
				int accent = rarityColor(r.rarity()); // the rune's rarity color = card border
				
				g.method_25294(cardsX, cy, cardsX + cardsW, cy + CARD_H, sel ? PANEL_SEL : (hov ? HOVER : PANEL));
				
				drawBorder(g, cardsX, cy, cardsX + cardsW, cy + CARD_H, sel ? GOLD : accent);
				
				if (!a.icon().method_7960()) icon(g, a.icon(), cardsX + 19, cy + CARD_H / 2, 1.3f);
				
				// Fit mode: the right edge shows this rune's quality (trickle dots); the name
				
				// budget shrinks so the badge never collides.
				int nameRight = cardsX + cardsW - 8;
				
				boolean incompat = fitMode() && !compatible(r);
				if (fitMode()) {
					// An incompatible-rank rune shows the tier it needs in place of a rating.
					String badge = incompat ? "\u00a7cneeds T" + r.rank() : fitBadge(fitOf(r));
					int bw = field_22793.method_1727(badge);
					g.method_51433(field_22793, badge, cardsX + cardsW - 8 - bw, cy + 6, 0xFFFFFFFF, false);
					// Narrows the name so it ends 6px before the badge.
					nameRight -= bw + 6;
				} else if (shop != null && shop.reservedByYou.contains(r.key())) {
					String badge = "\u00a7eheld";
					
					int bw = field_22793.method_1727(badge);
					g.method_51433(field_22793, badge, cardsX + cardsW - 8 - bw, cy + 6, 0xFFFFFFFF, false);
					
					nameRight -= bw + 6;
				}
				
				// Name line, in the rune's own rarity color; count as a small suffix.
				String name = colorName(r) + (a.count() > 1 ? " \u00a78x" + a.count() : "");
				
				g.method_51433(field_22793, trim(name, nameRight - (cardsX + 36)), cardsX + 36, cy + 6, incompat ? 0xFF6A6A78 : accent, false);
				
				g.method_51433(field_22793, "\u00a77" + trim(statSummary(r), cardsW - 44), cardsX + 36, cy + 18, 0xFF8B93A0, false);
				
				if (hov) hoverStack = a.icon();
			}
			
			// As in the rail, rects and keys are kept for every card, so the lists stay in step by
			// index.
			cardRects.add(new int[]{cardsX, cy, cardsX + cardsW, cy + CARD_H});
			
			cardKeys.add(r.key());
			cy += CARD_STEP;
		}
		g.method_44380();
		
		scrollThumb(g, cardsX + cardsW - 2, top, bottom, cardScroll, cardMaxScroll, 0xFF44506A);
	}

	// ── DETAIL: hub ── recessed surface darker than the panes
	
	private void renderDetail(class_332 g, int mx, int my, int dxp, int dw, int top, int bottom) {
		g.method_25294(dxp, top, dxp + dw, bottom, DETAIL_BG);
		drawBorder(g, dxp, top, dxp + dw, bottom, BORDER);
		detailStatRects.clear();
		detailStatLabels.clear();

		RuneEntry r = selectedRune();
		int dx = dxp + 12, w = dw - 24, dy = top + 12;
		if (r == null) {
			g.method_25300(field_22793, "\u00a78Select a rune", dxp + dw / 2, top + 30, 0xFFFFFFFF);
		} else {
			class_1799 ic = selectedIcon();
			if (ic != null && !ic.method_7960()) icon(g, ic, dxp + dw / 2, dy + 14, 2.0f);
			
			dy += 32;
			
			g.method_25300(field_22793, colorName(r), dxp + dw / 2, dy, rarityColor(r.rarity()));
			
			dy += 11;
			
			g.method_25300(field_22793,
					"\u00a78" + r.rarity() + (r.rank() > 0 ? " \u00b7 Rank " + r.rank() : ""), dxp + dw / 2, dy, 0xFF6A6A78);
			
			dy += 13;
			
			if (fitMode()) {
				if (!compatible(r))
					g.method_25300(field_22793,
							"\u00a7cNeeds Tier " + r.rank() + " gear (this is Tier " + fitGearTier + ")",
							dxp + dw / 2, dy, 0xFFFFFFFF);
				else
					g.method_25300(field_22793, fitSummary(fitOf(r)), dxp + dw / 2, dy, 0xFFFFFFFF);
				dy += 13;
			}
			
			dy += 3;
			
			for (RuneEntry.Stat s : r.stats()) {
				boolean pinned = isPinned(s.label());
				// 9 = the font's line height
				int rowTop = dy - 1, rowBot = dy + 9 + 1;
				
				int[] rect = {dxp + 6, rowTop, dxp + dw - 6, rowBot};
				
				boolean hov = in(rect, mx, my);
				// Pinned rows glow gold-tinted; hover rows get the shared hover gray.
				if (pinned) g.method_25294(rect[0], rowTop, rect[2], rowBot, 0x33FFD76B);
				else if (hov) g.method_25294(rect[0], rowTop, rect[2], rowBot, HOVER);
				
				int col = pinned ? GOLD
						: (fitMode() ? tierColor(StatTiers.tier(fitTheme, RuneFit.keyFor(s.label()))) : 0xFFB6BDC9);
				
				// The label is trimmed to the space left after the right-aligned value plus a 6px
				// gap.
				g.method_51433(field_22793, trim((pinned ? "\u00a7l" : "") + s.label(), w - field_22793.method_1727(s.value()) - 6),
						dx, dy, col, false);
				
				g.method_51433(field_22793, "\u00a7f" + s.value(), dx + w - field_22793.method_1727(s.value()), dy, 0xFFFFFFFF, false);
				
				detailStatRects.add(rect); detailStatLabels.add(s.label());
				dy += 9 + 2;
			}
			if (!r.stats().isEmpty())
				g.method_51433(field_22793, "\u00a78click a stat to pin it as a filter", dx, dy + 1, 0xFF6A6A78, false);
		}

		// Shop mode replaces the whole storage section with a single reserve action.
		if (shop != null) {
			// Shop mode returns early, so the Storage slots, Locate and Withdraw rects stay as
			// they were last drawn; click handling therefore relies on onLocate and onWithdraw
			// checks.
			renderShopAction(g, mx, my, dxp, dw, w, dx, bottom, r);
			return;
		}

		// ── storage section (bottom-anchored) ──
		// Anchored to the bottom of the pane regardless of how many stat rows came before.
		// Three slots sit side-by-side; only the Item slot is wired - it is the "best runes
		// for this item" fit picker below (Bundle + Rune are labeled placeholders).
		int sy = bottom - 56;
		g.method_25294(dxp + 8, sy - 8, dxp + dw - 8, sy - 7, BORDER);
		g.method_51433(field_22793, "\u00a77Storage", dx, sy - 4, 0xFF8B93A0, false);
		g.method_51433(field_22793, fitMode() ? "\u00a7a\u25cf fitting" : "\u00a78click Item: best fit",
				dx + field_22793.method_1727("Storage  "), sy - 4, 0xFF8B93A0, false);

		// Action buttons, right-anchored on the Storage line: [ Withdraw ] [ Locate ].
		// Only rendered when the host wired the callback and a rune is selected.
		locateBtnRect = null; withdrawBtnRect = null;
		int bRight = dxp + dw - 12;
		if (onLocate != null && r != null) {
			String lbl = "\u00a7bLocate"; int lw = field_22793.method_1727(lbl) + 10, lx = bRight - lw, ly = sy - 8;
			boolean hov = mx >= lx && mx < lx + lw && my >= ly && my < ly + 12;
			g.method_25294(lx, ly, lx + lw, ly + 12, hov ? PANEL_SEL : 0xFF1E2636);
			drawBorder(g, lx, ly, lx + lw, ly + 12, hov ? GOLD : BORDER);
			g.method_51433(field_22793, lbl, lx + 5, ly + 2, 0xFFFFFFFF, false);
			locateBtnRect = new int[]{lx, ly, lx + lw, ly + 12};
			bRight = lx - 6;
		}
		if (onWithdraw != null && r != null) {
			String lbl = "\u00a7aWithdraw"; int lw = field_22793.method_1727(lbl) + 10, lx = bRight - lw, ly = sy - 8;
			boolean hov = mx >= lx && mx < lx + lw && my >= ly && my < ly + 12;
			g.method_25294(lx, ly, lx + lw, ly + 12, hov ? PANEL_SEL : 0xFF1E2636);
			drawBorder(g, lx, ly, lx + lw, ly + 12, hov ? GOLD : BORDER);
			g.method_51433(field_22793, lbl, lx + 5, ly + 2, 0xFFFFFFFF, false);
			withdrawBtnRect = new int[]{lx, ly, lx + lw, ly + 12};
		}

		// Three slots share the width minus two 6px gaps: w = 156 gives slots of 48px.
		int slotW = (w - 12) / 3;
		itemSlotRect = null;
		String[] labels = {"Bundle", "Item", "Rune"};
		for (int i = 0; i < 3; i++) {
			int bx = dx + i * (slotW + 6);
			
			int slotY = sy + 8;
			
			boolean isItem = i == 1;
			
			boolean active = isItem && fitMode();
			
			g.method_25294(bx, slotY, bx + slotW, slotY + 26, isItem ? 0xFF1E2636 : 0xFF1A1F2A);
			
			drawBorder(g, bx, slotY, bx + slotW, slotY + 26,
					active ? GOLD : (isItem ? 0xFF44506A : BORDER));
			if (isItem) {
				// The Item slot is the "best runes for this item" picker: hold gear + click to target
				// the grid by fit (click again to clear). Title and icon/placeholder swap so the slot
				// reads as live rather than parked.
				itemSlotRect = new int[]{bx, slotY, bx + slotW, slotY + 26};
				// Outside fit mode the slot previews the current hand, which is what a click would
				// target.
				class_1799 show = fitMode() ? fitTarget : heldPreview();
				if (show != null && !show.method_7960()) {
					icon(g, show, bx + slotW / 2, slotY + 13, 1.2f);
					// Floating tooltip for the slotted item, drawn in the end-of-frame tooltip pass.
					boolean hovSlot = mx >= bx && mx < bx + slotW && my >= slotY && my < slotY + 26;
					if (hovSlot) hoverStack = show;
				} else
					g.method_25300(field_22793, "\u00a78Item", bx + slotW / 2, slotY + 9, 0xFF6A6A78);
				
				g.method_25300(field_22793, active ? "\u00a7aItem" : "\u00a77Item", bx + slotW / 2, slotY + 30, 0xFFFFFFFF);
			} else {
				g.method_25300(field_22793, "\u00a78" + labels[i], bx + slotW / 2, slotY + 9, 0xFF6A6A78);
				g.method_25300(field_22793, "\u00a78soon", bx + slotW / 2, slotY + 30, 0xFF6A6A78);
			}
		}
	}

	/** Shop toggle action: reserve (claim) or release the selected rune, as a full-width button
	 *  at the bottom of the detail pane. Shows a hint instead when no rune is selected or the
	 *  shop is your own. */
	private void renderShopAction(class_332 g, int mx, int my, int dxp, int dw, int w, int dx, int bottom, RuneEntry r) {
		reserveBtnRect = null;
		int by = bottom - 30, bx = dxp + 12, bw = w, bh = 20;
		g.method_25294(dxp + 8, by - 8, dxp + dw - 8, by - 7, BORDER);
		if (r == null) { g.method_25300(field_22793, "\u00a78Select a rune", dxp + dw / 2, by + 6, 0xFFFFFFFF); return; }
		if (shop.isOwner) {
			g.method_25300(field_22793, "\u00a78Your shop - manage in \u00a77/bgplus shop orders", dxp + dw / 2, by + 6, 0xFFFFFFFF);
			return;
		}
		boolean mine = shop.reservedByYou.contains(r.key());
		boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
		g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
		drawBorder(g, bx, by, bx + bw, by + bh, mine ? 0xFFE8B84D : 0xFF6BE08A);
		g.method_25300(field_22793, mine ? "\u00a7eRelease reservation" : "\u00a7aReserve this rune", bx + bw / 2, by + 6, 0xFFFFFFFF);
		reserveBtnRect = new int[]{bx, by, bx + bw, by + bh};
	}

	/** The held item, used as the Item-slot preview so the user sees what they are about to target. */
	private static class_1799 heldPreview() {
		class_310 mc = class_310.method_1551();
		return mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
	}

	/** Compact fit glyphs for a card's right edge - primary dots are the bright "real trickle"
	 *  signal, secondary the faint partial credit; off-theme shows a dim dot. */
	private static String fitBadge(RuneFit.Fit f) {
		// A rune with no primary or secondary match gets a single dim dot; each colour of dot is
		// capped at 6.
		if (f.primary() == 0 && f.secondary() == 0) return "\u00a78\u00b7";
		String p = f.primary() > 0 ? "\u00a7a" + "\u2022".repeat(Math.min(f.primary(), 6)) : "";
		String s = f.secondary() > 0 ? "\u00a7e" + "\u2022".repeat(Math.min(f.secondary(), 6)) : "";
		return p + s;
	}

	/** Why a rune matched the fitted gear, in words - the detail hub's fit line. */
	private static String fitSummary(RuneFit.Fit f) {
		if (f.primary() == 0 && f.secondary() == 0) return "\u00a78off-theme for this item";
		StringBuilder b = new StringBuilder();
		if (f.primary() > 0) b.append("\u00a7a").append(f.primary()).append(" primary");
		if (f.secondary() > 0) {
			if (b.length() > 0) b.append(" \u00a78\u00b7 ");
			b.append("\u00a7e").append(f.secondary()).append(" secondary");
		}
		return b.toString();
	}

	/** Importance-color for a stat label in fit mode (tier 1 green, tier 2 gold, else gray). */
	private static int tierColor(int tier) {
		return switch (tier) { case 1 -> 0xFF6BE08A; case 2 -> 0xFFFFD76B; default -> 0xFF6A6A78; };
	}

	private RuneEntry selectedRune() {
		if (selRuneKey == null) return null;
		// The selection is resolved against the full list, not the filtered cards, so it works
		// even before the grid reclamps it; a null result means the key is gone from the snapshot.
		for (RuneScan.Agg a : all) if (a.rune().key().equals(selRuneKey)) return a.rune();
		return null;
	}

	private class_1799 selectedIcon() {
		if (selRuneKey == null) return class_1799.field_8037;
		for (RuneScan.Agg a : all) if (a.rune().key().equals(selRuneKey)) return a.icon();
		return class_1799.field_8037;
	}

	/** Name line for a rune card: the rune's display name as parsed. */
	private static String colorName(RuneEntry r) { return r.display(); }

	private static String statSummary(RuneEntry r) {
		StringBuilder st = new StringBuilder();
		for (RuneEntry.Stat s : r.stats()) {
			if (st.length() > 0) st.append(", ");
			st.append(s.label()).append(' ').append(s.value());
		}
		return st.toString();
	}

	/** Accent color by rarity name. */
	private static int rarityColor(String rarity) {
		// Rarity is matched ignoring case; null or unknown names fall back to a near-white accent.
		return switch (rarity == null ? "" : rarity.toUpperCase(Locale.ROOT)) {
			case "COMMON" -> 0xFFB0B0B0;
			case "UNCOMMON" -> 0xFF5FBF6A;
			case "RARE" -> 0xFF5DB0E8;
			case "EPIC" -> 0xFFB45BE8;
			case "LEGENDARY" -> 0xFFFFD24D;
			default -> 0xFFE8E8EE;
		};
	}

	/** Draw an item icon scaled by {@code scale} about its center (cx, cy). */
	private void icon(class_332 g, class_1799 st, int cx, int cy, float scale) {
		g.method_51448().method_22903();
		g.method_51448().method_46416(cx, cy, 0.0f);
		g.method_51448().method_22905(scale, scale, 1.0f);
		// Items draw at 16x16 from their top-left corner, so -8,-8 centers the icon on the
		// translated origin before scaling.
		g.method_51427(st, -8, -8);
		g.method_51448().method_22909();
	}

	private static void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int col) {
		g.method_25294(x0, y0, x1, y0 + 1, col);
		g.method_25294(x0, y1 - 1, x1, y1, col);
		g.method_25294(x0, y0, x0 + 1, y1, col);
		g.method_25294(x1 - 1, y0, x1, y1, col);
	}

	/** Vertical scroll thumb, sized to the visible fraction of the content. */
	private void scrollThumb(class_332 g, int x, int top, int bottom, int scroll, int maxScroll, int col) {
		if (maxScroll <= 0) return;
		int trackH = bottom - top;
		// Thumb height is the track's visible fraction of content: a 200px track with 600px
		// overflow gives 200*200/800 = 50px, never under 14px. The long cast keeps the product
		// from overflowing on very tall lists.
		int thumbH = Math.max(14, (int) ((long) trackH * trackH / (trackH + maxScroll)));
		// Thumb travels over trackH - thumbH; maxScroll is known positive here, so the division is
		// safe. At scroll == maxScroll the thumb's bottom lands exactly on the track's bottom.
		int thumbY = top + (int) ((long) (trackH - thumbH) * scroll / maxScroll);
		g.method_25294(x, thumbY, x + 2, thumbY + thumbH, col);
	}

	/** Truncate to maxPx, appending an ellipsis. */
	private String trim(String s, int maxPx) {
		if (s == null) return "";
		if (field_22793.method_1727(s) <= maxPx) return s;
		while (s.length() > 1 && field_22793.method_1727(s + "\u2026") > maxPx) s = s.substring(0, s.length() - 1);
		return s + "\u2026";
	}

	// ── input ──

	@Override
	public boolean method_25402(double mx, double my, int button) {
		// Widgets such as the search box and guide button get first claim on the click, so pane
		// hit-tests never steal their input.
		if (super.method_25402(mx, my, button)) return true;
		if (button == 0) {
			if (in(refreshRect, mx, my) && onRefresh != null) { onRefresh.run(); return true; }
			if (in(publishRect, mx, my) && onPublish != null) { onPublish.run(); return true; }
			if (in(depositRect, mx, my) && onDeposit != null) { onDeposit.run(); return true; }
			if (in(reserveBtnRect, mx, my) && shop != null) {
				RuneEntry r = selectedRune();
				if (r != null) {
					if (shop.reservedByYou.contains(r.key())) { if (shop.onRelease != null) shop.onRelease.accept(r.key()); }
					else { if (shop.onReserve != null) shop.onReserve.accept(r.key()); }
				}
				return true;
			}
			if (in(locateBtnRect, mx, my) && onLocate != null) {
				RuneEntry r = selectedRune();
				if (r != null) onLocate.accept(r.key());
				return true;
			}
			if (in(withdrawBtnRect, mx, my) && onWithdraw != null) {
				RuneEntry r = selectedRune();
				if (r != null) onWithdraw.accept(r.key());
				return true;
			}
			if (in(itemSlotRect, mx, my)) { toggleFitTarget(); return true; }
			if (in(kindsTabRect, mx, my)) { railMode = RailMode.KINDS; railScroll = 0; return true; }
			if (in(statsTabRect, mx, my)) { railMode = RailMode.STATS; railScroll = 0; return true; }
			if (in(clearPinsRect, mx, my)) { statFilters.clear(); cardScroll = 0; return true; }
			// Detail stat rows are tested before rail and card rects; their rects are rebuilt each
			// frame in the same order as detailStatLabels, so index i pairs a rect with its label.
			for (int i = 0; i < detailStatRects.size(); i++)
				if (in(detailStatRects.get(i), mx, my)) { togglePin(detailStatLabels.get(i)); return true; }
			for (int i = 0; i < railRects.size(); i++) {
				int[] r = railRects.get(i);
				// The rail rect list also holds rows scrolled above the list or below the pane, so
				// a hit must also fall inside the visible list band, or clicks on the tabs or
				// Clear pins row could select a hidden row.
				if (in(r, mx, my) && my >= railListTop && my < railBottom) {
					if (railMode == RailMode.KINDS) { selKindIdx = i; selRuneKey = null; cardScroll = 0; }
					else if (i < statRows.size()) togglePin(statRows.get(i).label());
					return true;
				}
			}
			for (int i = 0; i < cardRects.size(); i++) {
				int[] r = cardRects.get(i);
				// Cards scrolled out of view keep their rects; clamping to the grid band stops a
				// click in the header or footer from selecting them.
				if (in(r, mx, my) && my >= cardsTop && my < cardsBottom) { selRuneKey = cardKeys.get(i); return true; }
			}
		}
		return false;
	}

	@Override
	public boolean method_25401(double mx, double my, double dx, double dy) {
		if (railMaxScroll > 0 && mx >= railX && mx < railX + railW && my >= railTop && my < railBottom) {
			// One wheel notch scrolls one row step; the result is clamped to the valid range.
			railScroll = Math.max(0, Math.min(railMaxScroll, railScroll - (int) (dy * RAIL_STEP)));
			return true;
		}
		if (cardMaxScroll > 0 && mx >= cardsX && mx < cardsX + cardsW && my >= cardsTop && my < cardsBottom) {
			// One wheel notch scrolls one card step, with the same clamping.
			cardScroll = Math.max(0, Math.min(cardMaxScroll, cardScroll - (int) (dy * CARD_STEP)));
			return true;
		}
		return super.method_25401(mx, my, dx, dy);
	}

	private static boolean in(int[] r, double mx, double my) {
		// A null rect means the control is not drawn, so it never matches. The right and bottom
		// edges are exclusive.
		return r != null && mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
	}

	/**
	 * Closing goes back to the parent screen when there is one, instead of closing to the world.
	 */
	@Override public void method_25419() { if (parent != null) class_310.method_1551().method_1507(parent); else super.method_25419(); }
	/**
	 * Returning false keeps the game running while this screen is open.
	 */
	@Override public boolean method_25421() { return false; }
}
