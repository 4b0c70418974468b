/*
 * Lays out, draws and handles input for one clickable or display item (picture, text, button, tab
 * or badge cell) inside a form built from markup. loadAttributes fills the fields from tag
 * attributes and the element text, and must run before the first layout. layoutContent runs on
 * every frame: it moves the shared TextMetrics cursor (offsetX, rangeStart, rangeLength), draws
 * only when the cursor range is on screen, and, when BaseCanvas.releaseFlag is set, records hit
 * rectangles in cellSpans for containsPoint. Key and pointer input reach activate, which builds a
 * command string and dispatches on the token before its first ':'.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuElement extends Widget {
  /**
   * Drawn as a badge only when above zero; set from the "num" attribute or setBadgeCount.
   */
  private byte badgeCount = 0;
  /**
   * Element kind from the "type" attribute: menu 1, cell 2, but 3, chat 4, gd 6, imbn 7, num 8,
   * and 0 when the attribute is absent or unknown; loadAttributes assigns no 5.
   */
  public byte type = 0;
  /**
   * 1 when the "pl" attribute is "min" (centered, wrapped layout), 2 when it is "s" (scrolling
   * title), otherwise 0.
   */
  private byte layoutMode = 0;
  /**
   * Passed as the last argument of every drawSprite and drawImage call for the picture; read from
   * "cov".
   */
  private int coverage;
  /**
   * Advanced once per layout pass and wrapped back to 0 at 127, so it stays inside the byte range.
   */
  byte frameCounter;
  /**
   * Horizontal shift of the title in layoutMode 2; it drops by one pixel each pass and returns to
   * 0 once the whole title has scrolled out.
   */
  private short scrollOffset;
  /**
   * Counts finished scroll cycles; layoutContent confirms the form when it reaches 2.
   */
  private byte scrollLoops;
  /**
   * Holds up to 12 hotkey characters parsed from the "hk" attribute, one per '@'-separated entry.
   */
  char[] hotkeys = new char[12];
  int hotkeyCount = 0;
  /**
   * An element with a command whose color is still the theme default is drawn in the command text
   * color instead.
   */
  int color = Theme.defaultTextColor[Theme.themeIndex];
  /**
   * A null command makes the element unselectable; otherwise its first ':'-separated token chooses
   * the action in activate.
   */
  String command = null;
  /**
   * Script run through the form's script after every activation that gets past the early returns;
   * read from "oc".
   */
  private String onClickCommand = null;
  /**
   * Script run on the owner form's script after activation; read from "ot".
   */
  private String onTapCommand = null;
  /**
   * Used only by activate, and only when the picture code is 10000; read from "of".
   */
  private String onFocusCommand = null;
  String value = null;
  public ProductCode picture = null;
  /**
   * Set by any non-empty "epic" attribute; it makes layoutContent draw sprite 10010 centered in
   * the parent.
   */
  private boolean enlargedPicture = false;
  public boolean inline = false;
  public int index = -1;
  /**
   * Used to draw the current tab's cell in the selected colors and to switch tabs for "tab"
   * commands.
   */
  TabBar tabBar;
  /**
   * Either a percentage of the parent's inner width, such as "50%", or an absolute pixel width,
   * such as "80".
   */
  private String barWidth = null;
  /**
   * The high byte becomes the style argument of drawAlignedText and the low 24 bits the outline
   * color; while style equals this default and there is no command, plain drawText is used.
   */
  private int defaultStyle = 0x2000000;
  private int style = defaultStyle;
  /**
   * When set, sprite 314 is drawn at the parent's top-left corner.
   */
  private boolean hot = false;
  /**
   * -1 draws nothing, 0 draws sprite 313 and any positive value draws sprite 312 at the parent's
   * top-right corner.
   */
  private byte locked = -1;

  /**
   * Layout reads the parent's inner box on every pass, so the parent given here must not be null.
   */
  public MenuElement(Widget parent) {
    this.parent = parent;
  }

  /**
   * Draws a wrapped label on a header bar and returns its line count, which the caller uses for
   * the height of the hit span. The box is the first line's width plus 7, or minWidth if that is
   * larger, and the text is centered within minWidth. For example, a 40-pixel first line with
   * minWidth 60 gives textBoxWidth 47, box 60 and text x = x + 3 + 6. Selected cells and the
   * current tab use the selected palette; all other cells use the cell palette.
   */
  private int drawCellText(
    Graphics graphics,
    String headerText,
    int x,
    int y,
    boolean selected,
    int maxWidth,
    int minWidth,
    TextMetrics textMetrics) {
    // A maxWidth of -1 means the whole screen width.
    String[] lines = wrapText(headerText, maxWidth == -1 ? BaseCanvas.screenWidth : maxWidth);
    int textBoxWidth = textWidth(lines[0]) + 7;
    int boxWidth = textBoxWidth;
    if (minWidth > boxWidth) {
      boxWidth = minWidth;
    }

    for (int i = 0; i < lines.length; ++i) {
      ImageRenderer.drawHeaderBar(graphics, x, y, boxWidth, selected ? 0 : 2);
    }

    // Drops the text baseline 7 pixels below the top of the bar so that the text sits inside it.
    y += 7;
    // the current tab of the tab bar is drawn like a selected cell
    if (!selected && (this.tabBar == null || this.index != this.tabBar.getSelectedIndex())) {
      if (minWidth > 0) {
        for (int i = 0; i < lines.length; ++i) {
          drawAlignedText(graphics, lines[i], x + 3 + (minWidth - textBoxWidth >> 1), y + i * TextMetrics.lineHeight + 2, 6, Theme.cellTextColor[Theme.themeIndex], Theme.cellOutlineColor[Theme.themeIndex], 0);
        }
      } else {
        for (int i = 0; i < lines.length; ++i) {
          drawAlignedText(graphics, lines[i], x + 3, y + i * TextMetrics.lineHeight + 2, 6, Theme.cellTextColor[Theme.themeIndex], Theme.cellOutlineColor[Theme.themeIndex], 0);
        }
      }
    } else if (minWidth > 0) {
      for (int i = 0; i < lines.length; ++i) {
        drawAlignedText(graphics, lines[i], x + 3 + (minWidth - textBoxWidth >> 1), y + i * TextMetrics.lineHeight + 2, 6, Theme.selectedTextColor[Theme.themeIndex], Theme.selectedOutlineColor[Theme.themeIndex], 0);
      }
    } else {
      for (int i = 0; i < lines.length; ++i) {
        drawAlignedText(graphics, lines[i], x + 3, y + i * TextMetrics.lineHeight + 2, 6, Theme.selectedTextColor[Theme.themeIndex], Theme.selectedOutlineColor[Theme.themeIndex], 0);
      }
    }

    return lines.length;
  }

  /**
   * Places this element at the shared cursor, draws it when it is visible, and returns the same
   * TextMetrics moved past it. Invisible elements, and elements with neither a picture nor a
   * non-empty title, return before cellSpans is cleared, so any spans from an earlier pass stay in
   * place.
   */
  public final TextMetrics layoutContent(Graphics graphics, TextMetrics textMetrics) {
    if (!this.visible) {
      return textMetrics;
    } else {
      ++this.frameCounter;
      if (this.frameCounter >= 127) {
        this.frameCounter = 0;
      }

      // A title of exactly "" counts as empty here, the same as null.
      if (this.picture == null && ("".equals(this.title) || this.title == null)) {
        return textMetrics;
      } else {
        // The element adopts the parent's inner box on each pass, so moving or resizing the parent
        // takes effect on the next frame.
        this.innerX = this.left = this.parent.innerX;
        this.innerY = this.top = this.parent.innerY;
        this.innerWidth = this.outerWidth = this.parent.innerWidth;
        // bounds exists only when releaseFlag is set, and every addElement below is guarded by the
        // same flag.
        Vector bounds = null;
        if (BaseCanvas.releaseFlag) {
          bounds = new Vector();
        }

        // Cleared so that the hit spans are rebuilt from this layout pass only; containsPoint tests
        // against them.
        this.cellSpans = null;
        this.top = textMetrics.rangeStart;
        // Focus is an identity check against the form's focus item, and it drives colors, bars and
        // corner marks below.
        boolean hasFocus = this.getForm().getFocusItem() == this;
        boolean singleChild = false;
        // singleChild later stretches the last highlight span across the parent's full inner
        // width.
        if (this.parent instanceof StyledView) {
          StyledView view = (StyledView)this.parent;
          if (view.getChildCount() == 1) {
            singleChild = true;
          }

          this.shown = view.shown;
        }

        if (this.picture != null) {
          if (this.parent instanceof StyledView) {
            StyledView view = (StyledView)this.parent;
            if (view.getChildCount() == 1 && this.title == null) {
              // Center the picture in the parent. For example, innerX 10, innerWidth 100 and
              // picture width 30 give x = 10 + 50 - 15 = 45.
              textMetrics.offsetX = (short)(this.innerX + (this.innerWidth >> 1) - (this.pictureWidth(textMetrics) >> 1));
              // The picture is centered vertically only when the parent's innerHeight is not
              // -32768; otherwise rangeStart keeps the current line.
              if (this.parent.innerHeight != -32768) {
                textMetrics.rangeStart = (short)(this.innerY + (this.parent.innerHeight >> 1) - (this.pictureHeight(textMetrics) >> 1));
              }
            } else if (textMetrics.offsetX + this.pictureWidth(textMetrics) > this.innerX + this.innerWidth) {
              textMetrics.rangeStart += textMetrics.rangeLength;
              textMetrics.offsetX = this.innerX;
            }

            if (BaseCanvas.releaseFlag) {
              short[] pictureSpan;
              // A lone picture without a title is hit-tested over the whole parent box, not just
              // the picture.
              if (view.getChildCount() == 1 && this.title == null) {
                pictureSpan = new short[]{
                  this.parent.innerX,
                  this.parent.innerY,
                  (short)(this.parent.innerX + this.parent.innerWidth),
                  (short)(this.parent.innerY + this.parent.innerHeight)
                };
              } else {
                pictureSpan =
                  new short[]{
                    textMetrics.offsetX,
                    textMetrics.rangeStart,
                    (short)(textMetrics.offsetX + this.pictureWidth(textMetrics)),
                    (short)(textMetrics.rangeStart + this.pictureHeight(textMetrics))
                  };
              }

              bounds.addElement(pictureSpan);
            }
          } else {
            if (textMetrics.offsetX + this.pictureWidth(textMetrics) > this.innerX + this.innerWidth) {
              textMetrics.rangeStart += textMetrics.rangeLength;
              textMetrics.offsetX = this.innerX;
            }

            if (BaseCanvas.releaseFlag) {
              bounds.addElement(
                new short[]{
                  textMetrics.offsetX,
                  textMetrics.rangeStart,
                  (short)(textMetrics.offsetX + this.pictureWidth(textMetrics)),
                  (short)(textMetrics.rangeStart + this.pictureHeight(textMetrics))
                });
            }
          }

          // A menu item always takes the height the renderer reports for 262; other kinds only
          // grow the line to fit the picture.
          if (this.type == 1) {
            textMetrics.rangeLength = (short)textMetrics.renderer.heightOf(262);
          } else if (textMetrics.rangeLength < this.pictureHeight(textMetrics)) {
            textMetrics.rangeLength = (short)this.pictureHeight(textMetrics);
          }

          // True when the picture code is 10010, or when enlargedPicture is set for any other
          // code. The 36-pixel sprite is centered: an innerWidth of 100 gives x = innerX + 32.
          if (this.enlargedPicture && this.picture.code != 10010 || this.picture.code == 10010) {
            textMetrics.renderer.drawSprite(
              graphics, 10010, this.innerX + (this.innerWidth - 36 >> 1), this.innerY + (this.parent.innerHeight - 36 >> 1), 0, this.coverage);
          }

          // Drawing is skipped off screen, but the cursor still advances below, so the layout
          // stays the same whether or not the element is visible.
          if (textMetrics.overlapsRange()) {
            if (hasFocus && this.type == 6) {
              graphics.setColor(7230530);
              graphics.fillRect(this.parent.innerX, this.parent.innerY, this.parent.innerWidth, this.parent.innerHeight - 2);
            }

            // the last digit carries the focus state as an offset of 80
            ProductCode code = this.picture;
            if (code.digits != null) {
              // Taking the digit modulo 80 first removes the offset added in an earlier pass: 5
              // becomes 85 while focused and returns to 5 on the next pass once focus leaves.
              code.digits[code.digits.length - 1] = (byte)(code.digits[code.digits.length - 1] % 80);
              if (hasFocus) {
                code.digits[code.digits.length - 1] = (byte)(code.digits[code.digits.length - 1] + 80);
              }
            }

            // Type 0 draws the picture (except code 10010) and blinking corner marks around it
            // while it has focus.
            if (this.type == 0) {
              if (this.picture.code != 10010) {
                this.drawPicture(graphics, textMetrics, textMetrics.offsetX, textMetrics.rangeStart);
              }

              if (hasFocus) {
                graphics.setColor(16777215);
                drawCornerMarks(
                  graphics,
                  textMetrics.renderer,
                  textMetrics.offsetX - 1,
                  textMetrics.rangeStart - 1,
                  this.pictureWidth(textMetrics) + 1,
                  this.pictureHeight(textMetrics) + 3,
                  false);
              }
            } else if (this.type != 1) {
              // Types 4 and 8 draw the sprite for the picture code, 3 pixels down; types 2 and 6
              // draw the picture unless its code is 10010; type 7 draws it 1 pixel down with a 27
              // by 23 focus frame; types 1 and 3 draw nothing here.
              if (this.type != 4 && this.type != 8) {
                if (this.type != 2 && this.type != 6) {
                  if (this.type != 3 && this.type == 7) {
                    this.drawPicture(graphics, textMetrics, textMetrics.offsetX, textMetrics.rangeStart + 1);
                    if (hasFocus) {
                      graphics.setColor(Theme.focusFrameColor[Theme.themeIndex]);
                      graphics.drawRect(textMetrics.offsetX - 1, textMetrics.rangeStart, 27, 23);
                    }
                  }
                } else if (this.picture.code != 10010) {
                  this.drawPicture(graphics, textMetrics, textMetrics.offsetX, textMetrics.rangeStart);
                }
              } else {
                textMetrics.renderer.drawSprite(graphics, this.picture.code, textMetrics.offsetX, textMetrics.rangeStart + 3, 0, this.coverage);
              }
            }

            if (this.parent instanceof StyledView) {
              StyledView view = (StyledView)this.parent;
              if (this.badgeCount > 0 && this.parent instanceof StyledView) {
                graphics.setColor(16777215);
                // Moves the badge left by 4 pixels for two digits and by 8 for three, so that
                // wider counts stay inside the parent's right edge.
                int badgeShift = 0;
                if (this.badgeCount > 99) {
                  badgeShift = 8;
                } else if (this.badgeCount > 9) {
                  badgeShift = 4;
                }

                // A num cell puts the badge at the picture's bottom-right corner, with no shift
                // for the digit count.
                if (this.type == 8) {
                  ImageRenderer.drawBadge(graphics, this.badgeCount, textMetrics.offsetX + this.pictureWidth(textMetrics) - 5, textMetrics.rangeStart + this.pictureHeight(textMetrics) - 5);
                } else {
                  ImageRenderer.drawBadge(graphics, this.badgeCount, view.innerX + view.outerWidth - 10 - badgeShift, view.innerY + view.innerHeight - 10);
                }
              }

              if (this.hot) {
                textMetrics.renderer.drawSprite(graphics, 314, view.innerX, view.innerY, 0, 0);
              }

              if (this.locked == 0) {
                textMetrics.renderer.drawSprite(graphics, 313, view.innerX + view.outerWidth - 10, view.innerY, 0, 0);
              } else if (this.locked > 0) {
                textMetrics.renderer.drawSprite(graphics, 312, view.innerX + view.outerWidth - 10, view.innerY, 0, 0);
              }
            }
          }

          // After the picture, the cursor moves 8 pixels for a menu item, not at all for a button
          // (its text starts at the same x), and the picture width plus 2 for the other kinds.
          if (this.type == 1) {
            textMetrics.offsetX = (short)(textMetrics.offsetX + 8);
          } else if (this.type != 3) {
            textMetrics.offsetX = (short)(textMetrics.offsetX + (this.pictureWidth(textMetrics) + 2));
          }
        }

        // Baseline of the text run that is being collected; it is reset whenever a new span
        // starts.
        int textY = 0;
        if (this.title != null) {
          // Lines with a command, or a title of exactly "`", need lineHeight + 15 for the bar;
          // other text needs only lineHeight.
          if (textMetrics.rangeLength < (this.hasText() ? TextMetrics.lineHeight + 15 : TextMetrics.lineHeight)) {
            textMetrics.rangeLength = (short)(this.hasText() ? TextMetrics.lineHeight + 15 : TextMetrics.lineHeight);
          }

          byte charWidth = TextMetrics.cjkCharWidth;
          int strLength = this.title.length();
          int textColor = hasFocus ? Theme.focusedTextColor[Theme.themeIndex] : (this.command != null && this.color == Theme.defaultTextColor[Theme.themeIndex] ? Theme.commandTextColor[Theme.themeIndex] : this.color);
          StringBuffer buffer = new StringBuffer();
          graphics.setColor(textColor);
          // Scrolling title: layoutMode 2 ignores wrapping and slides the single line left by one
          // pixel per frame.
          if (this.layoutMode == 2) {
            --this.scrollOffset;
            if (this.scrollOffset < -TextMetrics.measureText(this.title)) {
              this.scrollOffset = 0;
              ++this.scrollLoops;
            }

            if (textMetrics.overlapsRange()) {
              this.drawStyledText(graphics, this.title, textMetrics.offsetX + this.scrollOffset, textMetrics.rangeStart, 0);
            }
          } else if (this.layoutMode != 1 || this.type == 3) {
            short[] span = null;
            if (this.isSelectable() && this.type == 3) {
              // A button that would overflow moves to the next line, 3 pixels lower, unless it
              // already starts at the left edge.
              if (textMetrics.offsetX + this.textWidth(this.title) + 4 > this.innerX + this.outerWidth && textMetrics.offsetX != this.innerX) {
                textMetrics.offsetX = this.innerX;
                textMetrics.rangeStart = (short)(textMetrics.rangeStart + (textMetrics.rangeLength + 3));
              }

              int buttonWidth = 0;
              if (this.barWidth != null) {
                if (this.barWidth.indexOf('%') >= 0) {
                  // For example, "50%" with a parent innerWidth of 120 gives 60; the '%' is
                  // assumed to be the last character.
                  buttonWidth = Integer.parseInt(this.barWidth.substring(0, this.barWidth.length() - 1)) * this.parent.innerWidth / 100;
                } else {
                  buttonWidth = Integer.parseInt(this.barWidth);
                }
              }

              short buttonX = textMetrics.offsetX;
              int extraLines = 0;
              // In layoutMode 1 the button is centered in the parent: a 60-pixel button in a
              // 120-pixel parent moves 30 pixels right.
              if (this.layoutMode == 1) {
                String[] lines = wrapText(
                  this.title,
                  this.outerWidth == -1 ? BaseCanvas.screenWidth : this.outerWidth);
                // Only titles of three or more lines push the cursor down, by one lineHeight for
                // each line beyond two.
                extraLines = lines.length - 2;
                int minContentWidth = textWidth(lines[0]) + 8;
                if (buttonWidth > minContentWidth) {
                  buttonX = (short)(buttonX + (this.parent.innerWidth - buttonWidth >> 1));
                } else {
                  buttonX = (short)(buttonX + (this.parent.innerWidth - minContentWidth >> 1));
                }
              }

              int lineCount;
              // Inline buttons follow the focus and tab state for their colors; the compact
              // variant always draws its text in the selected palette.
              if (this.inline) {
                lineCount = this.drawCellText(graphics, this.title, buttonX, textMetrics.rangeStart, hasFocus, this.outerWidth, buttonWidth, textMetrics);
              } else {
                lineCount = drawCellTextCompact(graphics, this.title, buttonX, textMetrics.rangeStart, hasFocus, this.outerWidth, buttonWidth, textMetrics);
                if (GameCanvas.displayMode == 2) {
                  textMetrics.rangeStart = (short)(textMetrics.rangeStart - 5);
                }
              }

              if (extraLines >= 0) {
                textMetrics.rangeStart = (short)(textMetrics.rangeStart + TextMetrics.lineHeight * extraLines);
              }

              if (this.inline) {
                textMetrics.offsetX = (short)(textMetrics.offsetX + 2);
              }

              if (BaseCanvas.releaseFlag) {
                short[] buttonSpan;
                // The hit width is barWidth when set; otherwise it is the title length times the
                // CJK character width, whatever the actual glyphs are.
                if (buttonWidth > 0) {
                  buttonSpan = new short[]{
                    buttonX, textMetrics.rangeStart, (short)(buttonX + buttonWidth), (short)(textMetrics.rangeStart + lineCount * textMetrics.rangeLength)
                  };
                } else {
                  buttonSpan = new short[]{
                    buttonX,
                    textMetrics.rangeStart,
                    (short)(buttonX + this.title.length() * charWidth),
                    (short)(textMetrics.rangeStart + lineCount * textMetrics.rangeLength)
                  };
                }

                bounds.addElement(buttonSpan);
              }

              // The cursor moves past the button plus 4 pixels; if that passes the right edge, the
              // next element starts on a new line.
              textMetrics.offsetX = (short)(textMetrics.offsetX + (this.textWidth(this.title) + 4));
              if (textMetrics.offsetX > this.innerX + this.outerWidth) {
                if (this.inline) {
                  textMetrics.rangeStart = (short)(textMetrics.rangeStart + textMetrics.rangeLength * lineCount);
                } else {
                  textMetrics.rangeStart = (short)(textMetrics.rangeStart + textMetrics.rangeLength);
                }

                textMetrics.offsetX = this.innerX;
              }
            } else {
              // Selectable plain text is scanned twice: once to measure the lines for their
              // highlight bars, then again to draw the text over them.
              if (this.isSelectable()) {
                // first pass only measures the lines to draw their highlight bars
                Vector highlightSpans = new Vector();
                short startX = textMetrics.offsetX;
                short startY = textMetrics.rangeStart;

                for (int i = 0; i < strLength; ++i) {
                  char ch = this.title.charAt(i);
                  // A line breaks when the next character could pass the right edge (using the CJK
                  // width as the worst case) or at a '`', which is never drawn.
                  if (textMetrics.offsetX + TextMetrics.cjkCharWidth > this.innerX + this.outerWidth || ch == '`') {
                    textMetrics.rangeStart = (short)(textMetrics.rangeStart + textMetrics.rangeLength);
                    if (span != null) {
                      span[2] = textMetrics.offsetX;
                      span[3] = (short)(textMetrics.rangeStart + 2);
                      highlightSpans.addElement(span);
                      span = null;
                    }

                    textMetrics.offsetX = this.innerX;
                    if (ch == '`') {
                      continue;
                    }
                  }

                  if (span == null) {
                    span = new short[4];
                    span[0] = textMetrics.offsetX;
                    span[1] = textMetrics.rangeStart;
                    textY = span[1];
                    textY += 7;
                  }

                  if (ch < '\u00ff') {
                    textMetrics.offsetX = (short)(textMetrics.offsetX + TextMetrics.measureChar(ch));
                  } else {
                    textMetrics.offsetX = (short)(textMetrics.offsetX + charWidth);
                  }
                }

                if (span != null) {
                  span[2] = textMetrics.offsetX;
                  span[3] = (short)(textMetrics.rangeStart + textMetrics.rangeLength + 2);
                  if (singleChild) {
                    span[0] = this.parent.innerX;
                    span[2] = (short)(this.parent.innerX + this.parent.innerWidth - 2);
                  }

                  highlightSpans.addElement(span);
                  span = null;
                }

                // Focused text gets style-0 bars and shown, unfocused text gets style-2 bars;
                // otherwise no bars are drawn.
                int spanCount = highlightSpans.size();
                for (int i = 0; i < spanCount; ++i) {
                  short[] highlight = (short[])highlightSpans.elementAt(i);
                  if (hasFocus) {
                    ImageRenderer.drawHeaderBar(
                      graphics, highlight[0] - 2, highlight[1] - 2, highlight[2] - highlight[0] + 4, 0);
                  } else if (this.shown) {
                    ImageRenderer.drawHeaderBar(graphics, highlight[0] - 2, highlight[1] - 2, highlight[2] - highlight[0] + 4, 2);
                  }
                }

                // Resets the cursor so that the drawing pass starts at the same origin as the
                // measuring pass.
                textMetrics.offsetX = startX;
                textMetrics.rangeStart = startY;
                graphics.setColor(textColor);
              }

              // Drawing pass: characters collect in buffer and are drawn at the span's left edge
              // when a line breaks or the title ends.
              for (int i = 0; i < strLength; ++i) {
                char ch = this.title.charAt(i);
                if (textMetrics.offsetX + charWidth > this.innerX + this.outerWidth || ch == '`') {
                  textMetrics.rangeStart = (short)(textMetrics.rangeStart + textMetrics.rangeLength);
                  if (span != null) {
                    span[2] = textMetrics.offsetX;
                    span[3] = textMetrics.rangeStart;
                    if (BaseCanvas.releaseFlag) {
                      bounds.addElement(span);
                    }

                    // With the bitmap font, text sits 2 pixels higher.
                    if (MemoryProfile.bitmapFont) {
                      this.drawStyledText(graphics, buffer.toString(), span[0], textY, 0);
                    } else {
                      this.drawStyledText(graphics, buffer.toString(), span[0], textY + 2, 0);
                    }

                    span = null;
                    buffer = new StringBuffer();
                  }

                  textMetrics.offsetX = this.innerX;
                  if (ch == '`') {
                    continue;
                  }
                }

                if (span == null) {
                  span = new short[4];
                  span[0] = textMetrics.offsetX;
                  span[1] = textMetrics.rangeStart;
                  textY = span[1];
                  // Selectable text moves 7 pixels down, the same offset the header bars use.
                  if (this.isSelectable()) {
                    textY += 7;
                  }
                }

                // Off-screen characters are measured but not buffered, so lines outside the range
                // draw empty while the cursor keeps its position.
                if (textMetrics.overlapsRange()) {
                  buffer.append(ch);
                }

                if (ch < '\u00ff') {
                  textMetrics.offsetX = (short)(textMetrics.offsetX + TextMetrics.measureChar(ch));
                } else {
                  textMetrics.offsetX = (short)(textMetrics.offsetX + charWidth);
                }
              }
            }

            // Draws the last line, which has no break after it, and closes its span.
            if (span != null) {
              span[2] = textMetrics.offsetX;
              span[3] = (short)(textMetrics.rangeStart + textMetrics.rangeLength);
              if (MemoryProfile.bitmapFont) {
                this.drawStyledText(graphics, buffer.toString(), span[0], textY, 0);
              } else {
                this.drawStyledText(graphics, buffer.toString(), span[0], textY + 2, 0);
              }

              if (singleChild) {
                span[0] = this.parent.innerX;
                span[2] = (short)(this.parent.innerX + this.parent.innerWidth - 2);
              }

              if (BaseCanvas.releaseFlag) {
                bounds.addElement(span);
              }
            }
          } else {
            // Centered layout: each wrapped line is drawn with anchor 17 (HCENTER | TOP) at the
            // middle of outerWidth and gets its own full-width hit span.
            String[] lines = wrapText(this.title, this.outerWidth);
            if (BaseCanvas.releaseFlag) {
              bounds.addElement(
                new short[]{
                  textMetrics.offsetX,
                  textMetrics.rangeStart,
                  (short)(textMetrics.offsetX + this.outerWidth),
                  (short)(textMetrics.rangeStart + textMetrics.rangeLength)
                });
            }

            short lineTop = textMetrics.rangeStart;
            if (hasFocus) {
              for (int i = 0; i < lines.length; ++i) {
                ImageRenderer.drawHeaderBar(graphics, textMetrics.offsetX, lineTop, this.outerWidth - 2, 0);
              }
            }

            graphics.setColor(textColor);

            for (int i = 0; i < lines.length; ++i) {
              if (textMetrics.overlapsRange()) {
                int lineY = textMetrics.rangeStart + 2;
                if (this.isSelectable()) {
                  lineY += 7;
                }

                this.drawStyledText(graphics, lines[i], textMetrics.offsetX + (this.outerWidth >> 1), lineY, 17);
              }
              // The cursor moves down between lines but not after the last one, so the next
              // element continues on the last line.
              if (i < lines.length - 1) {
                textMetrics.rangeStart = (short)(textMetrics.rangeStart + textMetrics.rangeLength);
                if (BaseCanvas.releaseFlag) {
                  bounds.addElement(
                    new short[]{
                      textMetrics.offsetX,
                      textMetrics.rangeStart,
                      (short)(textMetrics.offsetX + this.outerWidth),
                      (short)(textMetrics.rangeStart + textMetrics.rangeLength)
                    });
                }
              }
            }
          }
        }

        // A focused cell gets blinking corner marks around the whole parent box.
        if (textMetrics.overlapsRange() && hasFocus && this.type == 2) {
          drawCornerMarks(
            graphics,
            textMetrics.renderer,
            this.parent.innerX,
            this.parent.innerY,
            this.parent.innerWidth,
            this.parent.innerHeight,
            false);
        }

        // left and top become the first span's corner, so a wrapped element reports where its
        // first piece starts.
        if (BaseCanvas.releaseFlag && this.cellSpans == null && bounds.size() > 0) {
          this.cellSpans = new short[bounds.size()][4];
          bounds.copyInto(this.cellSpans);
          this.left = this.cellSpans[0][0];
          this.top = this.cellSpans[0][1];
        }

        // An element that ended on the line where it started gets a 3-pixel gap before the next
        // element, unless it is inline.
        if (this.top == textMetrics.rangeStart && !this.inline) {
          textMetrics.offsetX = (short)(textMetrics.offsetX + 3);
        }

        // Two full scroll cycles of a layoutMode 2 title confirm the form.
        if (this.scrollLoops == 2) {
          this.getForm().confirm();
        }

        return textMetrics;
      }
    }
  }

  /**
   * Draws sprite 236 at the four corners of the box, mirrored or rotated for each corner; the
   * right copies sit at x + width - 3 and the bottom copies at y + height - 7. Unless all is true
   * the marks blink, showing for 3 of every 6 GameCanvas frames.
   */
  public static final void drawCornerMarks(Graphics graphics, ImageRenderer imageRenderer, int x, int y, int width, int height, boolean all) {
    if (all || GameCanvas.frameCounter % 6 < 3) {
      imageRenderer.drawSprite(graphics, 236, x, y, 0, 0);
      imageRenderer.drawSprite(graphics, 236, x + width - 5 + 2, y, ImageRenderer.TRANS_MIRROR, 0);
      imageRenderer.drawSprite(graphics, 236, x, y + height - 5 - 2, ImageRenderer.TRANS_ROT_3, 0);
      imageRenderer.drawSprite(graphics, 236, x + width - 5 + 2, y + height - 5 - 2, ImageRenderer.TRANS_ROT_2, 0);
    }
  }

  /**
   * Elements with a command or a custom style draw with an outline: the text color is made opaque
   * and the low 24 bits of the style give the outline color. The outline's top byte depends on the
   * style's top byte: the default 0x2000000 is not above 0x8000000, so the outline becomes
   * 0x80000000 | color; a top byte from 0x09 to 0x7F gives 0x07 instead.
   */
  private void drawStyledText(Graphics graphics, String text, int x, int y, int anchor) {
    if (this.command != null || this.style != this.defaultStyle) {
      if ((this.style & 0xFF000000) > 134217728) {
        drawAlignedText(
          graphics,
          text,
          x,
          y,
          this.style >> 24,
          graphics.getColor() | -16777216,
          this.style & 0xFFFFFF | 0x7000000,
          anchor);
      } else {
        drawAlignedText(
          graphics,
          text,
          x,
          y,
          this.style >> 24,
          graphics.getColor() | -16777216,
          this.style & 0xFFFFFF | -2147483648,
          anchor);
      }
    } else {
      this.drawText(graphics, text, x, y, anchor);
    }
  }

  /**
   * Like drawCellText but 2 pixels higher, with a box 8 pixels wider than the first line and the
   * text always in the selected palette; only the bar style follows focus.
   */
  private static int drawCellTextCompact(Graphics graphics, String text, int x, int y, boolean focused, int width, int minWidth, TextMetrics textMetrics) {
    y -= 2;
    String[] lines = wrapText(text, width == -1 ? BaseCanvas.screenWidth : width);
    int textBoxWidth = textWidth(lines[0]) + 8;
    int boxWidth = textBoxWidth;
    if (minWidth > boxWidth) {
      boxWidth = minWidth;
    }

    for (int i = 0; i < lines.length; ++i) {
      ImageRenderer.drawHeaderBar(graphics, x, y, boxWidth, focused ? 0 : 2);
    }

    y += 7;
    if (minWidth > 0) {
      for (int i = 0; i < lines.length; ++i) {
        drawAlignedText(graphics, lines[i], x + 3 + (minWidth - textBoxWidth >> 1), y + i * TextMetrics.lineHeight + 2, 6, Theme.selectedTextColor[Theme.themeIndex], Theme.selectedOutlineColor[Theme.themeIndex], 0);
      }
    } else {
      for (int i = 0; i < lines.length; ++i) {
        drawAlignedText(graphics, lines[i], x + 3, y + i * TextMetrics.lineHeight + 2, 6, Theme.selectedTextColor[Theme.themeIndex], Theme.selectedOutlineColor[Theme.themeIndex], 0);
      }
    }

    return lines.length;
  }

  /**
   * First rejects points outside the enclosing table's bounds, read as x, y, width and height with
   * the edges included. It then accepts a point only when it lies strictly inside one of the spans
   * from the last layout, so a point on a span's border misses. It returns false before the first
   * layout with releaseFlag set, and while the element is invisible.
   */
  public final boolean containsPoint(int x, int y) {
    ScrollableBlock scrollingBounds = this.getParentTable();
    if (scrollingBounds != null
        && (x < scrollingBounds.bounds[0]
          || x > scrollingBounds.bounds[0] + scrollingBounds.bounds[2]
          || y < scrollingBounds.bounds[1]
          || y > scrollingBounds.bounds[1] + scrollingBounds.bounds[3])) {
      return false;
    } else {
      if (this.cellSpans != null && this.visible) {
        for (int i = 0; i < this.cellSpans.length; ++i) {
          if (x > this.cellSpans[i][0]
            && y > this.cellSpans[i][1]
            && x < this.cellSpans[i][2]
            && y < this.cellSpans[i][3]) {
            return true;
          }
        }
      }

      return false;
    }
  }

  public final boolean isSelectable() {
    if (this.command == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Only called inside the non-null title branch of layoutContent, so title is never null here.
   */
  private boolean hasText() {
    if (this.command == null && !this.title.equals("`")) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Keys 14 and 17 activate any element; keys 10 to 13 activate only elements whose command starts
   * with "tab". Keys are reset before activate so the same press is not handled again.
   */
  public final void handleKeys() {
    Form form = this.getForm();
    if (form.host != null && (form.host.wasKeyPressed((byte)14) || form.host.wasKeyPressed((byte)17))) {
      form.host.resetKeys();
      this.activate();
    } else {
      if (form.host != null && (form.host.wasKeyPressed((byte)12) || form.host.wasKeyPressed((byte)13) || form.host.wasKeyPressed((byte)10) || form.host.wasKeyPressed((byte)11))) {
        // Needs a non-null command; only the first token is read.
        StringBuffer commandBuffer = new StringBuffer(this.command);
        String action = readUntil(commandBuffer, ':');
        if (action.equals("tab")) {
          form.host.resetKeys();
          this.activate();
        }
      }

    }
  }

  /**
   * Activates no matter where the point lies inside the element.
   */
  public final void onPointerDown(int x, int y) {
    this.activate();
  }

  /**
   * Reads the tag attributes in a fixed order, then the tag's text, and finally skips to the
   * closing "a" tag. A failing hex color is printed and skipped, and a failing "c" also skips
   * "qc"; "num" and "locked" must parse as bytes (-128 to 127), and "style" and "cov" must parse
   * as numbers, because those errors are not caught.
   */
  public final void loadAttributes(TagReader xmlParser) {
    String attribute;
    // "-1" and "" both mean no picture.
    if ((attribute = xmlParser.getAttributeValue(null, "pic")) != null && !"-1".equals(attribute) && !"".equals(attribute)) {
      this.setPicture(attribute);
    }

    if ((attribute = xmlParser.getAttributeValue(null, "epic")) != null && !"".equals(attribute)) {
      this.enlargedPicture = true;
    }

    if ((attribute = xmlParser.getAttributeValue(null, "bw")) != null && !"".equals(attribute)) {
      this.barWidth = attribute;
    }

    try {
      String colorValue;
      if ((colorValue = xmlParser.getAttributeValue(null, "c")) != null && !"".equals(colorValue)) {
        this.color = Integer.parseInt(colorValue, 16);
      }

      if ((colorValue = xmlParser.getAttributeValue(null, "qc")) != null && !"".equals(colorValue)) {
        this.qcColor = Integer.parseInt(colorValue, 16);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.loadName(xmlParser);
    if ((attribute = xmlParser.getAttributeValue(null, "pl")) != null && attribute.equals("min")) {
      this.layoutMode = 1;
    }

    // attribute still holds the "pl" value here, so "s" selects the scrolling mode.
    if (attribute != null && attribute.equals("s")) {
      this.layoutMode = 2;
    }

    this.command = xmlParser.getAttributeValue(null, "cmd");
    String text;
    if ((text = xmlParser.getAttributeValue(null, "num")) != null && !"".equals(text)) {
      this.badgeCount = Byte.parseByte(text);
    }

    if ((text = xmlParser.getAttributeValue(null, "hot")) != null && !"".equals(text)) {
      this.hot = true;
    }

    if ((text = xmlParser.getAttributeValue(null, "locked")) != null && !"".equals(text)) {
      this.locked = Byte.parseByte(text);
    }

    if ((text = xmlParser.getAttributeValue(null, "type")) != null) {
      if (text.equals("menu")) {
        this.type = 1;
      } else if (text.equals("cell")) {
        this.type = 2;
      } else if (text.equals("but")) {
        this.type = 3;
      } else if (text.equals("chat")) {
        this.type = 4;
      } else if (text.equals("gd")) {
        this.type = 6;
      } else if (text.equals("imbn")) {
        this.type = 7;
      } else if (text.equals("num")) {
        this.type = 8;
      }
    }

    this.hint = xmlParser.getAttributeValue(null, "alt");
    // The presence of "isa" alone is enough, whatever its value.
    if ((text = xmlParser.getAttributeValue(null, "isa")) != null) {
      this.alwaysShowHint = true;
    }

    if ((text = xmlParser.getAttributeValue(null, "style")) != null && !text.equals("")) {
      this.style = Integer.parseInt(text, 16);
    }

    // For example, "A@%B@C" stores A, B and C with hotkeyCount 3, while only "AC" (the entries
    // without '%') is put in front of the title.
    StringBuffer hotkeyText = new StringBuffer();
    if ((text = xmlParser.getAttributeValue(null, "hk")) != null && text.length() > 0) {
      int count = 0;
      StringBuffer hotkeyList = new StringBuffer(text);

      // entries are separated by '@'; a leading '%' marks a hidden hotkey
      while (hotkeyList.length() > 0) {
        text = readUntil(hotkeyList, '@');
        if (text.charAt(0) == '%') {
          this.hotkeys[count++] = text.charAt(1);
        } else {
          this.hotkeys[count++] = text.charAt(0);
          hotkeyText.append(text.charAt(0));
        }

        this.hotkeyCount = count;
      }
    }

    this.onClickCommand = xmlParser.getAttributeValue(null, "oc");
    this.onTapCommand = xmlParser.getAttributeValue(null, "ot");
    this.onFocusCommand = xmlParser.getAttributeValue(null, "of");
    this.value = xmlParser.getAttributeValue(null, "val");
    if ((text = xmlParser.getAttributeValue(null, "cov")) != null && !"".equals(text)) {
      this.coverage = Integer.parseInt(text);
    }

    // The title is the visible hotkey characters followed by the element's text, and it is set
    // only if the result is not blank.
    text = hotkeyText.append(xmlParser.nextText()).toString();
    if (text.trim().length() != 0) {
      this.setTitle(text);
    }

    skipUntilTag(xmlParser, "a");
  }

  public final void setColor(int value) {
    this.color = value;
  }

  /**
   * Builds the full command, dispatches it, then runs the click and tap scripts. For example,
   * command "buy:7" on a form with a selectable Choice "qty" set to 2 and commandSuffix "x=1"
   * gives "buy:7:qty=2:x=1". Pictures with code 10010 do nothing, and code 10000 only runs
   * onFocusCommand, skipping the dispatch and both scripts.
   */
  final void activate() {
    if (this.picture != null && this.picture.code == 10010) {
      return;
    }

    Form form = this.getForm();
    // The command must not be null here.
    StringBuffer commandBuffer = new StringBuffer(this.command);
    Vector items = Form.collectSelectable(form, null);

    for (int i = 0; i < items.size(); ++i) {
      Widget item = (Widget)items.elementAt(i);
      if (item instanceof Choice) {
        Choice choice = (Choice)item;
        commandBuffer.append(':');
        commandBuffer.append(choice.name);
        commandBuffer.append('=');
        commandBuffer.append(choice.choiceValue);
      }
    }

    if (form.commandSuffix != null) {
      commandBuffer.append(':');
      commandBuffer.append(form.commandSuffix);
    }

    if (this.picture != null && this.picture.code == 10000) {
      if (this.onFocusCommand != null) {
        form.getScript().put("cmd", new StringSetting(commandBuffer.toString()));
        form.getScript().run(this.onFocusCommand);
      }

      return;
    }

    // Removing the action leaves only its arguments in commandBuffer for the branches below.
    String action = readUntil(commandBuffer, ':');
    if (action.equals("m")) {
      Form child;
      if ((child = form.findChild(readUntil(commandBuffer, ':'))) != null) {
        // Whatever is left after "m:<child>" is handed to the child as commandSuffix, which the
        // child then appends to its own commands. For example, "m:shop:item=3" opens "shop" with
        // commandSuffix "item=3".
        if (commandBuffer.length() > 0) {
          child.commandSuffix = commandBuffer.toString();
        }

        form.apply(child);
        child.hasAction = true;
      }
    } else if (action.equals("c")) {
      TableBlock frame;
      if ((frame = (TableBlock)Form.findByPath(readUntil(commandBuffer, ':'), form)) != null) {
        // Toggles the frame; the checks that follow read visible after the toggle, so a "+"
        // becomes "-" once the frame is shown.
        frame.propagateFlag(!frame.visible);
        if (this.title != null) {
          if (this.title.equals("+") && frame.visible) {
            this.title = "-";
          } else if (this.title.equals("-") && !frame.visible) {
            this.title = "+";
          }
        } else if (this.picture.code > 0) {
          if (this.picture.code == 303 && frame.visible) {
            this.picture.code = 304;
          } else if (this.picture.code == 304 && !frame.visible) {
            this.picture.code = 303;
          }
        }

        if (!frame.visible
            && frame.parent != null
            && frame.parent.parent != null
            && frame.parent.parent instanceof ItemListLayout) {
          resetTableCells(frame.parent);
        }

        // A hidden frame in the same parent gets a trailing '`' on this title, which forces a line
        // break after it; showing the frame removes that last character again.
        if (frame.parent == this.parent) {
          this.title =
            frame.visible
              ? this.title.substring(0, this.title.length() - 1)
              : new StringBuffer().append(this.title).append('`').toString();
        }
      }
    } else if (action.equals("s")) {
      // "s" writes this title and the next token into the owner form's focused Choice, then
      // confirms this form in every case.
      Modifier previous = form.getOwner();
      Form previousForm;
      if (previous instanceof Form
          && (previousForm = (Form)previous) != null
          && previousForm.getFocusItem() instanceof Choice) {
        Choice choice;
        (choice = (Choice)previousForm.getFocusItem()).label = this.getTitle();
        choice.choiceValue = readUntil(commandBuffer, ':');
      }

      form.confirm();
    } else if (action.equals("tab")) {
      // The token after "tab" must be an integer, or parseInt throws.
      int tab = Integer.parseInt(readUntil(commandBuffer, ':'));
      TabBar.activeMenu = this;
      this.tabBar.selectTab(tab);
    } else {
      // Puts "action:" back at the front so that the listener gets the whole command, as in
      // "buy:7:qty=2".
      commandBuffer.insert(0, ':');
      commandBuffer.insert(0, action);
      form.notifyListener(this, commandBuffer.toString());
    }

    // For the built-in actions cmd holds only the tokens they did not consume; for other commands
    // it holds the whole command.
    if (this.onClickCommand != null) {
      form.getScript().put("cmd", new StringSetting(commandBuffer.toString()));
      form.getScript().run(this.onClickCommand);
    }

    Modifier target;
    if (this.onTapCommand != null
        && (target = form.getOwner()) instanceof Form) {
      ((Form)target).getScript().run(this.onTapCommand);
    }
  }

  /**
   * Removes characters from the front of buffer up to and including the first target and returns
   * the characters before it. For example, "m:shop:x" returns "m" and leaves "shop:x". Without a
   * target it returns everything and empties buffer; an empty buffer gives "".
   */
  public static String readUntil(StringBuffer buffer, char target) {
    StringBuffer result = new StringBuffer();

    while (true) {
      while (buffer.length() > 0) {
        char c = buffer.charAt(0);
        buffer.deleteCharAt(0);
        if (c == target) {
          return result.toString();
        }

        result.append(c);
      }

      return result.toString();
    }
  }

  public final void setCommand(String value) {
    this.command = value;
  }

  public final void setBadgeCount(int value) {
    // The byte cast keeps the low 8 bits, so 300 is stored as 44.
    this.badgeCount = (byte)value;
  }

  public final int getBadgeCount() {
    return this.badgeCount;
  }

  public final void setCoverage(int value) {
    this.coverage = value;
  }

  public final void setValue(String value) {
    this.value = value;
  }

  /**
   * Values longer than 10 characters are read as pairs of decimal digits into picture.digits, so
   * "012345678901" gives 1, 23, 45, 67, 89, 1. An odd length leaves digits unchanged, and shorter
   * values go to setCode.
   */
  public final void setPicture(String newValue) {
    if (this.picture == null) {
      this.picture = new ProductCode(this);
    }

    if (newValue.length() > 10) {
      // long values are a sequence of two-digit decimal numbers
      ProductCode code = this.picture;
      if (newValue != null && newValue.length() % 2 == 0) {
        code.digits = new byte[newValue.length() / 2];
        int length = code.digits.length;

        for (int i = 0; i < length; ++i) {
          code.digits[i] = Byte.parseByte(newValue.substring(i << 1, (i << 1) + 2), 10);
        }
      }

    } else {
      this.picture.setCode(newValue);
    }
  }

  public final int getPictureCode() {
    // Returns -1 when there is no picture.
    return this.picture != null ? this.picture.code : -1;
  }

  /**
   * Returns 0 without a picture, so the layout arithmetic still works for text-only elements.
   */
  private int pictureWidth(TextMetrics textMetrics) {
    return this.picture != null ? textMetrics.renderer.measure(this.picture) : 0;
  }

  private int pictureHeight(TextMetrics textMetrics) {
    return this.picture != null ? textMetrics.renderer.measureHeight(this.picture) : 0;
  }

  /**
   * Passes the parent's inner size and the coverage to the renderer together with the position.
   */
  private void drawPicture(Graphics graphics, TextMetrics textMetrics, int x, int y) {
    if (this.picture != null) {
      textMetrics.renderer.drawImage(graphics, this.picture, x, y, this.parent.innerWidth, this.parent.innerHeight, 0, this.coverage);
    }
  }
}
