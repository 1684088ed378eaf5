/*
 * Turns a small tag markup into a list of styled TextElements, then lays them out as Widgets
 * appended to an ItemContainer. The markup constructor parses while holding a static lock, because
 * all per-tag attribute state lives in static fields. The constructors that take a container then
 * run buildLines: for each element it applies alignment or a row break, then word-wraps the text
 * into pieces that fit the container's inner span. lineItems keeps the created widgets in order,
 * and each element's owner points at its first widget; setPainter, relayoutFrom and refreshFocus
 * use that link to map widgets back to elements. initFontMetrics sets the shared font and indent
 * width that layout reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import uclient.Main;

public final class TextLayout {

	/**
	 * Pixel width of four spaces in the shared font, set by initFontMetrics; used as the paragraph
	 * indent in both measuring and wrapping.
	 */
	private static int indentWidth;

	public static int fontSize;

	public static int touchEnabled;

	public static int layoutMode;

	public static Font font;

	private ItemContainer container;

	private Theme context;

	/**
	 * Index handed to the first line widget by refreshFocus.
	 */
	private int layoutIndex;

	/**
	 * TextElements in document order: one per text run, image, or break that has no text after it.
	 */
	private Vector elements = new Vector();

	/**
	 * Widgets created by layout, in order; null before buildLines runs and again after release.
	 */
	private Vector lineItems;

	/**
	 * Flat list of pairs, with the name at an even index and its Notice at the next odd index.
	 */
	private Vector anchors;

	/**
	 * Guards the static parse fields below, which parseMarkup and parseAttributes overwrite while
	 * scanning one markup string.
	 */
	private static final Object lock = new Object();

	/**
	 * The static fields from here on carry attribute values from the tag being parsed into the
	 * element built for it; -1 marks an image dimension that was not given.
	 */
	private static String altText;

	private static String imageSource;

	private static int regionX;

	private static int regionY;

	private static int regionWidth;

	private static int regionHeight;

	private static int imageWidth;

	private static int imageHeight;

	private static int border;

	private static int fontFlags;

	/**
	 * Current text color; parseMarkup starts it at 16777216 and restores that value on a closing
	 * font or c tag.
	 */
	private static int color;

	private static String href;

	/**
	 * Reads the canvas level as an index into TextElement.sizeTable, then measures the indent with
	 * the resulting font.
	 */
	public static void initFontMetrics(Main.GameCanvas canvas) {
		layoutMode = 0;

		int size = canvas.getLevel();
		fontSize = size;

		int touch = 0;
		if (canvas.isHintShown() && canvas.hasPointerEvents()) {
			touch = 1;
		}
		touchEnabled = touch;

		// On a touch device the size index is raised to at least 1; for example, level 0 with
		// touch selects sizeTable[1].
		size = Math.max(touch, size);
		font = Font.getFont(0, 0, TextElement.sizeTable[size]);
		indentWidth = font.stringWidth("    ");
	}

	/**
	 * Only parses here; widgets are not built until a container is supplied through the other
	 * constructors or setPainter.
	 */
	public TextLayout(int layoutIndex, String markup, Theme context, Vector anchors) {
		this.layoutIndex = layoutIndex;
		this.context = context;
		this.anchors = anchors;

		// Holding the lock across both the reset and the parse keeps two layouts built at once
		// from mixing each other's static attribute values.
		synchronized (lock) {
			href = null;
			imageSource = null;
			altText = null;
			border = -1;
			imageHeight = -1;
			imageWidth = -1;
			regionHeight = -1;
			regionWidth = -1;
			regionY = -1;
			regionX = -1;
			color = 0;
			fontFlags = 0;
			parseMarkup(markup);
		}
	}

	public TextLayout(int layoutIndex, String markup, Theme context,
			Vector anchors, ItemContainer container) {
		this(layoutIndex, markup, context, anchors);
		this.container = container;

		buildLines();
		refreshFocus();
	}

	/**
	 * Builds a new TextElement from each style, so setOwner during layout marks the new objects
	 * and not those in styles. With no anchors, linked pieces get a null tooltip target, and
	 * layoutIndex stays 0.
	 */
	public TextLayout(Vector styles, Theme context, ItemContainer container) {
		int size = styles.size();
		int i = 0;

		while (i < size) {
			elements.addElement(new TextElement(
					(TextElement) styles.elementAt(i)));
			i++;
		}

		this.context = context;
		this.container = container;

		buildLines();
		refreshFocus();
	}

	public final Vector getElements() {
		return elements;
	}

	/**
	 * Only the first line widget receives the index; nothing happens while no widgets exist.
	 */
	private void refreshFocus() {
		Widget item = null;
		if (lineItems != null && !lineItems.isEmpty()) {
			item = (Widget) lineItems.elementAt(0);
		}

		if (item != null) {
			item.setIndex(layoutIndex);
		}
	}

	public final void setFocus(int index) {
		layoutIndex = index;
		refreshFocus();
	}

	/**
	 * Detaches widgets from last to first and drops the list, so the next setPainter call builds
	 * them again from elements.
	 */
	public final void release() {
		if (lineItems != null) {
			int i = lineItems.size() - 1;

			while (i >= 0) {
				((Widget) lineItems.elementAt(i)).setParent(null);
				i--;
			}
		}

		lineItems = null;
	}

	/**
	 * Without widgets, this stores the container and wraps from scratch. Otherwise it replays the
	 * existing widgets into the given container without wrapping again; in that branch the stored
	 * container field is left unchanged.
	 */
	public final void setPainter(ItemContainer container) {
		if (lineItems == null) {
			this.container = container;
			buildLines();
		} else {
			int currentElement = 0;
			int itemCount = lineItems.size();

			// Parsing always leaves at least one element, so a markup-built layout has one to read
			// here.
			TextElement activeElement =
					(TextElement) elements.elementAt(currentElement);

			int i = 0;
			while (i < itemCount) {
				Widget item = (Widget) lineItems.elementAt(i);

				// Elements and widgets share the same order, so one forward pass matches each
				// element to its first widget and reapplies its alignment or break just before
				// that widget. After the last element, activeElement stays on it.
				if (activeElement.owner == item) {
					applyAlignment(activeElement, container);
					currentElement++;

					if (currentElement < elements.size()) {
						activeElement =
								(TextElement) elements.elementAt(currentElement);
					}
				}

				container.appendItem(item);
				i++;
			}
		}

		refreshFocus();
	}

	/**
	 * Narrowest width at which nothing splits inside a word: the widest component, or the widest
	 * piece returned by findWordEnd. For "Hello, world" the pieces are "Hello,", " " and "world".
	 */
	public final int getPreferredWidth() {
		int maxWidth = 0;
		int elementCount = elements.size();

		int i = 0;
		while (i < elementCount) {
			TextElement element = (TextElement) elements.elementAt(i);
			int width = 0;

			if (element.hasMetrics()) {
				width = element.getPreferredWidth();
				if (width > maxWidth) {
					maxWidth = width;
				}
			} else {
				String text = element.getRawText();
				Font font = element.createFont();
				int textLength = text.length();
				int start = 0;

				while (start < textLength) {
					int next = findWordEnd(text, start, textLength);
					width = font.substringWidth(text, start, next - start);

					if (width > maxWidth) {
						maxWidth = width;
					}

					start = next;
				}
			}

			i++;
		}

		return maxWidth;
	}

	/**
	 * Unwrapped width: a flag-32 element closes the current line, flag 1 adds the indent, and the
	 * widest line wins.
	 */
	public final int getContentWidth() {
		int lineWidth = 0;
		int maxWidth = 0;
		int elementCount = elements.size();

		int i = 0;
		while (i < elementCount) {
			TextElement element = (TextElement) elements.elementAt(i);

			if (element.hasFlag(32)) {
				maxWidth = Math.max(lineWidth, maxWidth);
				lineWidth = 0;
			}

			if (element.hasFlag(1)) {
				lineWidth += indentWidth;
			}

			if (element.hasMetrics()) {
				lineWidth += element.getPreferredWidth();
			} else {
				Font font = element.createFont();
				String text = element.getRawText();
				lineWidth += font.stringWidth(text);
			}

			i++;
		}

		return Math.max(lineWidth, maxWidth);
	}

	/**
	 * Adds this element's widgets to lineItems and to the container, splitting text across rows
	 * when it does not fit the space left.
	 */
	private void layoutElement(TextElement element) {
		int firstItem = lineItems.size();

		if (element.hasFlag(1)) {
			lineItems.addElement(TextItem.create(this, context, "    ",
					element.resolveColor(context), font));
		}

		if (element.hasMetrics()) {
			lineItems.addElement(element.createComponent(context, this));
		} else {
			// Space left on the current row is the inner span minus what earlier widgets already
			// fill.
			int maxLineWidth = container.getInnerSpan();
			int remainingWidth = maxLineWidth - container.getLastRowSize();

			Font font = element.createFont();
			// The indent widget is appended to the container only at the end, so getLastRowSize
			// does not count it yet and its width is subtracted here.
			if (element.hasFlag(1)) {
				remainingWidth -= indentWidth;
			}

			int firstTextItem = lineItems.size();
			int colorValue = element.resolveColor(context);
			String text = element.getRawText();

			if (font.stringWidth(text) > remainingWidth) {
				int start = 0;
				int textLength = text.length();

				while (start < textLength) {
					int end = start;

					// Greedily extends the piece one word at a time while the text from start
					// still fits remainingWidth.
					while (end < textLength) {
						int next = findWordEnd(text, end, textLength);
						int pieceWidth =
								font.substringWidth(text, start, next - start);

						if (pieceWidth > remainingWidth) {
							break;
						}

						end = next;
					}

					if (end == start) {
						// Retry on a fresh line first; split inside the word only if a full line is too narrow.
						if (remainingWidth != maxLineWidth) {
							remainingWidth = maxLineWidth;
							continue;
						}

						// Splits inside the word. With 10-pixel characters and 40 pixels, the loop
						// stops at charCount 5 (width 50).
						int charCount = 0;

						while (font.substringWidth(text, start,
								charCount) <= remainingWidth) {
							charCount++;
						}

						// Stepping back gives the last count that fit (4 in that example); forcing
						// at least 1 keeps the loop moving when a single character is wider than
						// the line.
						charCount--;
						if (charCount <= 0) {
							charCount = 1;
						}

						end = start + charCount;
					}

					lineItems.addElement(TextItem.create(this, context,
							text.substring(start, end), colorValue, font));
					start = end;
					// Each later piece starts on a fresh row, so it gets the full span.
					remainingWidth = maxLineWidth;
				}
			} else {
				lineItems.addElement(TextItem.create(this, context, text, colorValue,
						font));
			}

			// All items split from one element share the link tag and tooltip, and when there
			// is more than one piece, each gets the full sibling array.
			if (element.hasHref() && firstTextItem < lineItems.size()) {
				TextItem firstCreated =
						(TextItem) lineItems.elementAt(firstTextItem);
				String link = element.getHref();
				Notice target = null;

				// Searches the pairs from the last pair down, so when a name repeats, the later
				// pair is the one used.
				if (anchors != null) {
					for (int anchorIndex = anchors.size() / 2 - 1;
							anchorIndex >= 0; anchorIndex--) {
						String anchorName =
								(String) anchors.elementAt(anchorIndex << 1);
						if (anchorName.equals(link)) {
							target = (Notice) anchors.elementAt((anchorIndex << 1) + 1);
							break;
						}
					}
				}

				firstCreated.setTag(element.getHref());
				firstCreated.setTooltip(target);

				int pieceCount = lineItems.size() - firstTextItem;
				if (pieceCount > 1) {
					TextItem[] items = new TextItem[pieceCount];
					int i = 0;

					while (i < items.length) {
						items[i] = (TextItem) lineItems.elementAt(firstTextItem + i);
						i++;
					}

					i = 0;
					while (i < items.length) {
						items[i].setChildren(items);
						items[i].setTooltip(target);
						i++;
					}
				}
			}
		}

		// The owner is the first new widget, which is the indent widget when flag 1 is set;
		// setPainter and relayoutFrom both rely on this link.
		int itemCount = lineItems.size();

		if (firstItem < itemCount) {
			element.setOwner((Widget) lineItems.elementAt(firstItem));
		}

		// Widgets are appended only after wrapping, so getLastRowSize above measured the row as it
		// stood before this element.
		int i = firstItem;
		while (i < itemCount) {
			container.appendItem((Widget) lineItems.elementAt(i));
			i++;
		}
	}

	/**
	 * Only the first matching flag acts: center (64) gives align 2, right (128) gives 1, left
	 * (256) gives 0. A break flag with no alignment flag appends a null item instead. The
	 * alignment tags also set 32, but they take the setAlign branch.
	 */
	private static void applyAlignment(TextElement element,
			ItemContainer container) {
		if (element.hasFlag(64)) {
			container.setAlign((byte) 2);
		} else if (element.hasFlag(128)) {
			container.setAlign((byte) 1);
		} else if (element.hasFlag(256)) {
			container.setAlign((byte) 0);
		} else if (element.hasFlag(32)) {
			container.appendItem(null);
		}
	}

	/**
	 * Reuses an existing lineItems list and appends to it; the container is invalidated once,
	 * after all elements are laid out.
	 */
	private void buildLines() {
		if (lineItems == null) {
			lineItems = new Vector();
		}

		int elementCount = elements.size();
		int i = 0;

		while (i < elementCount) {
			TextElement element = (TextElement) elements.elementAt(i);
			applyAlignment(element, container);
			layoutElement(element);
			i++;
		}

		container.invalidate();
	}

	/**
	 * Rewraps the line that starts at the element owned by the given widget. For example, with A
	 * owning w0, B owning w1 and w2, and C (flag 32) owning w3, relayoutFrom(w1) keeps [w3], cuts
	 * lineItems to [w0], lays out B again, then adds w3 back.
	 */
	public final void relayoutFrom(Widget owner) {
		int ownerIndex = -1;
		int elementCount = elements.size();

		int i = 0;
		while (i < elementCount) {
			TextElement element = (TextElement) elements.elementAt(i);

			if (element.owner == owner) {
				ownerIndex = i;
				break;
			}

			i++;
		}

		// No element is owned by this widget, so the items from the widget onward are appended
		// again up to the first item that owns an element starting a line.
		if (ownerIndex < 0) {
			i = lineItems.indexOf(owner);

			while (i < lineItems.size()) {
				Widget item = (Widget) lineItems.elementAt(i);
				boolean hasBreak = false;

				int j = 0;
				while (j < elementCount) {
					TextElement candidate = (TextElement) elements.elementAt(j);

					if (candidate.owner == item && candidate.hasFlag(32)) {
						hasBreak = true;
						break;
					}

					j++;
				}

				if (hasBreak) {
					break;
				}

				container.appendItem(item);
				i++;
			}

			return;
		}

		// If no later element starts a line, everything to the end of the text is rewrapped.
		int afterLine = elementCount;
		int nextItemIndex = lineItems.size();
		i = ownerIndex + 1;

		while (i < elementCount) {
			TextElement element = (TextElement) elements.elementAt(i);

			if (element.hasFlag(32)) {
				afterLine = i;
				nextItemIndex = lineItems.indexOf(element.owner);
				break;
			}

			i++;
		}

		Vector preserved = new Vector();
		i = nextItemIndex;

		while (i < lineItems.size()) {
			preserved.addElement(lineItems.elementAt(i));
			i++;
		}

		int ownerItemIndex = lineItems.indexOf(owner);
		// Truncating at the owner drops its widgets and the rest of its line. layoutElement
		// appends the new widgets to the container, while the preserved widgets go back into
		// lineItems only.
		lineItems.setSize(ownerItemIndex);

		i = ownerIndex;
		while (i < afterLine) {
			layoutElement((TextElement) elements.elementAt(i));
			i++;
		}

		i = 0;
		int preservedCount = preserved.size();
		while (i < preservedCount) {
			lineItems.addElement(preserved.elementAt(i));
			i++;
		}

		refreshFocus();
	}

	public final Widget findFocusable() {
		if (lineItems != null && !lineItems.isEmpty()) {
			int itemCount = lineItems.size();

			int i = 0;
			while (i < itemCount) {
				Widget item = (Widget) lineItems.elementAt(i);

				if (item.isSelectable()) {
					return item;
				}

				i++;
			}
		}

		return null;
	}

	/**
	 * Returns the index just past the first space, comma, period, exclamation or question mark at
	 * or after start, or end if there is none. The separator stays with the preceding word: for
	 * "Hi, you" from 0 it returns 3.
	 */
	public static int findWordEnd(String text, int start, int end) {
		int index = start;

		while (index < end) {
			char ch = text.charAt(index);
			if (ch != 32 && ch != 44 && ch != 46 && ch != 33 && ch != 63) {
				index++;
			} else {
				return index + 1;
			}
		}

		return end;
	}

	/**
	 * Returns the string length when only spaces remain.
	 */
	private static int skipSpaces(String text, int index) {
		int length = text.length();

		while (index < length && text.charAt(index) == 32) {
			index++;
		}

		return index;
	}

	/**
	 * Returns the string length when the target is absent, so callers taking a substring up to the
	 * result get the rest of the string.
	 */
	private static int findChar(String text, int index, char target) {
		int length = text.length();

		while (index < length && text.charAt(index) != target) {
			index++;
		}

		return index;
	}

	/**
	 * A name ends at a space, slash, greater-than sign, equals sign or the end of the string.
	 */
	private static int skipTagName(String text, int index) {
		int length = text.length();
		char ch;
		int i = index - 1;

		while (true) {
			i++;
			if (i == length) {
				break;
			}

			ch = text.charAt(i);
			if (ch == 32 || ch == 47 || ch == 62 || ch == 61) {
				break;
			}
		}

		return i;
	}

	/**
	 * Reads name="value" pairs into the static fields; a value is picked up only when it is
	 * quoted.
	 */
	private static void parseAttributes(String attributes) {
		int index = 0;
		int length = attributes.length();
		String value = "";

		while (index < length) {
			int nameStart = skipSpaces(attributes, index);
			if (nameStart < length) {
				int nameEnd = skipTagName(attributes, nameStart);
				String name = attributes.substring(nameStart, nameEnd);
				index = skipSpaces(attributes, nameEnd);

				if (attributes.charAt(index) == 61) {
					index++;
					index = skipSpaces(attributes, index);

					if (attributes.charAt(index) == 34) {
						index++;
						int valueEnd = findChar(attributes, index, '"');
						value = attributes.substring(index, valueEnd);
						index = valueEnd + 1;
					}
				}

				name = name.toLowerCase();
				if (name.equals("href")) {
					href = value;
				} else if (name.equals("src")) {
					imageSource = value;
				} else if (name.equals("alt")) {
					altText = value;
				} else if (name.equals("color")) {
					// Parsed as hex through a long and kept to the low 24 bits; for example,
					// "ff0000" gives 0xFF0000.
					color = (int) Long.parseLong(value, 16) & 16777215;
				} else {
					int numericValue = 0;

					// Non-numeric names fall through to here as well and simply match none of the
					// branches below.
					try {
						numericValue = Integer.parseInt(value);
					} catch (NumberFormatException exception) {
						// Missing or malformed numeric attributes keep zero.
					}

					if (name.equals("rx")) {
						regionX = numericValue;
					} else if (name.equals("ry")) {
						regionY = numericValue;
					} else if (name.equals("rw")) {
						regionWidth = numericValue;
					} else if (name.equals("rh")) {
						regionHeight = numericValue;
					} else if (name.equals("w")) {
						imageWidth = numericValue;
					} else if (name.equals("h")) {
						imageHeight = numericValue;
					} else if (name.equals("border")) {
						border = numericValue;
					} else if (name.equals("size")) {
						// 3584 is 2048|1024|512. Sizes 0, 1 and 2 each select one of these bits;
						// any other size leaves all three clear.
						fontFlags = TextElement.clearFlags(fontFlags, 3584);

						if (numericValue == 0) {
							fontFlags = TextElement.combineFlags(fontFlags, 2048);
						} else if (numericValue == 1) {
							fontFlags = TextElement.combineFlags(fontFlags, 1024);
						} else if (numericValue == 2) {
							fontFlags = TextElement.combineFlags(fontFlags, 512);
						}
					} else if (name.equals("face")) {
						// 28672 is 16384|8192|4096, chosen by face 0, 1 or 2 in the same way.
						fontFlags = TextElement.clearFlags(fontFlags, 28672);

						if (numericValue == 0) {
							fontFlags = TextElement.combineFlags(fontFlags, 16384);
						} else if (numericValue == 1) {
							fontFlags = TextElement.combineFlags(fontFlags, 8192);
						} else if (numericValue == 2) {
							fontFlags = TextElement.combineFlags(fontFlags, 4096);
						}
					}
				}
			} else {
				break;
			}
		}
	}

	/**
	 * 481 is 256+128+64+32+1, exactly the bits set by the break, paragraph and alignment tags; the
	 * link bit 16 is kept.
	 */
	public static int clearBlockFlags(int flags) {
		return TextElement.clearFlags(flags, 481);
	}

	/**
	 * containerFlags hold styles that last until their closing tag (b 2, i 4, u 8, n 32768, w and
	 * ~w). itemFlags hold break, indent, alignment and link bits that apply only to the next
	 * element created.
	 */
	private void parseMarkup(String markup) {
		int index = 0;
		int length = markup.length();
		int containerFlags = 0;
		int itemFlags = 0;
		int savedColor = 0;
		color = 16777216;

		// Scans text and tags, turning each text run into a styled element.
		while (index < length) {
			char c = markup.charAt(index);

			// Every tag branch ends with index on the next '<' or at the end, because it consumes
			// the text that follows the tag.
			if (c == '<') {
				index++;
				int nameStart = skipSpaces(markup, index);
				char ch = markup.charAt(nameStart);

				if (ch == '/') {
					nameStart++;
					nameStart = skipSpaces(markup, nameStart);

					int nameEnd = skipTagName(markup, nameStart);
					String tag = markup.substring(nameStart, nameEnd)
							.toLowerCase();
					index = findChar(markup, nameEnd, '>');

					index++;
					if (tag.equals("b")) {
						containerFlags = TextElement.clearFlags(containerFlags, 2);
					} else if (tag.equals("i")) {
						containerFlags = TextElement.clearFlags(containerFlags, 4);
					} else if (tag.equals("u")) {
						containerFlags = TextElement.clearFlags(containerFlags, 8);
					} else if (tag.equals("font")) {
						color = 16777216;
						fontFlags = 0;
					} else if (tag.equals("a")) {
						color = savedColor;
					} else if (tag.equals("n")) {
						containerFlags = TextElement.clearFlags(containerFlags,
								32768);
					} else if (tag.equals("c")) {
						color = 16777216;
					}

					if (containerFlags < 0) {
						return;
					}

					// Text after a closing tag becomes its own element with no link, even when
					// that closing tag is the one that ended an anchor. A pending break or
					// alignment applies to it.
					int blockStart = index;
					int nextTag = markup.indexOf('<', index);
					index = nextTag != -1 ? nextTag : length;

					if (blockStart != index) {
						elements.addElement(new TextElement(
								markup.substring(blockStart, index), null, color,
								containerFlags | itemFlags | fontFlags, true));
						itemFlags = 0;
					}
				} else {
					int nameEnd = skipTagName(markup, nameStart);
					String tag = markup.substring(nameStart, nameEnd)
							.toLowerCase();
					int attrStart = skipSpaces(markup, nameEnd);
					int attrEnd = findChar(markup, attrStart, '>');
					String attrs = "";

					if (attrStart < attrEnd) {
						attrs = markup.substring(attrStart, attrEnd);
					}

					index = attrEnd + 1;

					if (tag.equals("b")) {
						containerFlags = TextElement.combineFlags(containerFlags, 2);
					} else if (tag.equals("u")) {
						containerFlags = TextElement.combineFlags(containerFlags, 8);
					} else if (tag.equals("i")) {
						containerFlags = TextElement.combineFlags(containerFlags, 4);
					} else if (tag.equals("br") || tag.equals("p")
							|| tag.equals("left") || tag.equals("center")
							|| tag.equals("right")) {
						// A break still pending with no text in between becomes an empty element,
						// so "a<br><br>b" yields "a", an empty line and "b", each later one
						// flagged 32.
						if (TextElement.hasLineStart(itemFlags, 32)) {
							elements.addElement(new TextElement("", href, color,
									containerFlags | itemFlags | fontFlags, false));
							itemFlags = clearBlockFlags(itemFlags);
						}

						itemFlags = TextElement.combineFlags(itemFlags, 32);

						if (tag.equals("br")) {
							// No additional flags for an explicit break.
						} else if (tag.equals("p")) {
							itemFlags = TextElement.combineFlags(itemFlags, 1);
						} else if (tag.equals("center")) {
							itemFlags = TextElement.combineFlags(itemFlags, 64);
						} else if (tag.equals("left")) {
							itemFlags = TextElement.combineFlags(itemFlags, 256);
						} else if (tag.equals("right")) {
							itemFlags = TextElement.combineFlags(itemFlags, 128);
						}
					} else if (tag.equals("a")) {
						// Sets the link color and resets href before reading attributes, so a
						// missing href leaves href empty rather than null.
						itemFlags = TextElement.combineFlags(itemFlags, 16);
						savedColor = color;
						color = 33554432;
						href = "";
						parseAttributes(attrs);
					} else if (tag.equals("font")) {
						color = 16777216;
						parseAttributes(attrs);
					} else if (tag.equals("img") || tag.equals("g")) {
						imageSource = null;
						href = null;
						border = -1;
						imageHeight = -1;
						imageWidth = -1;
						regionHeight = -1;
						regionWidth = -1;
						regionY = -1;
						regionX = -1;

						if (tag.equals("g")) {
							// Hex region fields, then the quoted alt text and the source.
							String spriteInfo = attrs.trim();
							int xStart = skipSpaces(spriteInfo, 0);
							int xEnd =
									findChar(spriteInfo, xStart + 1, ' ');
							regionX = Integer.parseInt(spriteInfo.substring(
									xStart, xEnd), 16);

							int yStart =
									skipSpaces(spriteInfo, xEnd);
							int yEnd =
									findChar(spriteInfo, yStart + 1, ' ');
							regionY = Integer.parseInt(spriteInfo.substring(
									yStart, yEnd), 16);

							int widthStart =
									skipSpaces(spriteInfo, yEnd);
							int widthEnd =
									findChar(spriteInfo, widthStart + 1, ' ');
							regionWidth = Integer.parseInt(spriteInfo.substring(
									widthStart, widthEnd), 16);

							int heightStart =
									skipSpaces(spriteInfo, widthEnd);
							int heightEnd =
									findChar(spriteInfo, heightStart + 1, ' ');
							regionHeight = Integer.parseInt(spriteInfo.substring(
									heightStart, heightEnd), 16);

							int altStart = findChar(spriteInfo, heightStart, '"') + 1;
							int altEnd = findChar(spriteInfo, altStart, '"');
							altText = spriteInfo.substring(altStart, altEnd);

							int sourceStart = skipSpaces(spriteInfo, altEnd + 1);
							imageSource = spriteInfo.substring(sourceStart);
						} else {
							parseAttributes(attrs);
						}

						// Image elements take neither the current color nor fontFlags.
						elements.addElement(new TextElement(imageSource, href, altText,
								regionX, regionY, regionWidth, regionHeight,
								imageWidth, imageHeight, border,
								containerFlags | itemFlags));

						// Clearing href here means text after an image is not linked, although
						// link bit 16 survives in itemFlags.
						itemFlags = clearBlockFlags(itemFlags);
						href = null;
					} else if (tag.equals("n")) {
						containerFlags = TextElement.combineFlags(containerFlags,
								32768);
					} else if (tag.equals("c")) {
						color = Integer.parseInt(attrs.trim(), 16);
					} else if (tag.equals("w")) {
						// 196608 is 65536|131072, so w and ~w replace each other.
						containerFlags = TextElement.combineFlags(
								TextElement.clearFlags(containerFlags, 196608),
								65536);
					} else if (tag.equals("~w")) {
						containerFlags = TextElement.combineFlags(
								TextElement.clearFlags(containerFlags, 196608),
								131072);
					}

					int blockStart = index;
					int nextTag = markup.indexOf('<', index);
					index = nextTag != -1 ? nextTag : length;

					// href and itemFlags are cleared after the first text run, so only that run
					// carries the link; for example, in <a href="x">one<b>two</b></a> only "one"
					// is linked.
					if (blockStart != index) {
						elements.addElement(new TextElement(
								markup.substring(blockStart, index), href, color,
								containerFlags | itemFlags | fontFlags, true));
						itemFlags = 0;
						href = null;
					}
				}
			} else {
				int nextTag = markup.indexOf('<', index);
				int blockEnd = nextTag != -1 ? nextTag : length;

				if (index != blockEnd) {
					elements.addElement(new TextElement(
							markup.substring(index, blockEnd), null, color,
							containerFlags | itemFlags | fontFlags, true));
				}

				index = blockEnd;
			}
		}

		// A trailing break, or markup with no content, still produces an empty element, so layout
		// always has at least one element to work with.
		if (elements.isEmpty() || itemFlags != 0) {
			elements.addElement(new TextElement("", null, color,
					containerFlags | itemFlags | fontFlags, false));
		}
	}

	/**
	 * True when the first element carries the line-start flag 32.
	 */
	public final boolean startsNewLine() {
		boolean result = false;

		if (elements != null && !elements.isEmpty()) {
			TextElement firstElement = (TextElement) elements.elementAt(0);
			result = firstElement.hasFlag(32);
		}

		return result;
	}

	/**
	 * Collects the elements carrying the bit set by the n tag.
	 */
	public final Vector getLinks() {
		Vector links = new Vector();
		int elementCount = elements.size();

		int i = 0;
		while (i < elementCount) {
			TextElement element = (TextElement) elements.elementAt(i);

			if (element.hasFlag(32768)) {
				links.addElement(element);
			}

			i++;
		}

		return links;
	}

	/**
	 * Concatenates raw text, and for component elements their alt text, with no separators added.
	 */
	public static String toPlainText(Vector styles) {
		StringBuffer buffer = new StringBuffer();
		int elementCount = styles.size();

		int i = 0;
		while (i < elementCount) {
			TextElement element = (TextElement) styles.elementAt(i);

			// Elements with metrics add their alt text, or nothing when it is null.
			if (element.hasMetrics()) {
				if (element.getAltText() != null) {
					buffer.append(element.getAltText());
				}
			} else {
				buffer.append(element.getRawText());
			}

			i++;
		}

		return buffer.toString();
	}
}
