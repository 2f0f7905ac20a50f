package FentaTro;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

final class GameBoard extends com.ulysseo.mad.BaseCanvas implements CommandListener
{
  // State
  public int gameState;
  public int charCount;
  public int mode;
  public int frameCounter;
  // Main arrays
  public int[][] playerStats;
  public short[][] platformData;
  public short[] tileMap;
  public byte[]  counters;
  public int[][] buildings;
  public short[][] jobs;
  
  public Graphics canvasGraphics;
  public byte[] script;
  public int index;
  
  public byte[] animData;
  public byte[] metaData;
  
  public int fontHeight;
  
  public boolean dirty2;
  public boolean dirty = false;
  
  public byte[] bonusData;
  public boolean paused2 = false;
  
  // Draws one segment of an arced projectile path; step selects the point along the arc
  final void drawTrajectory(Graphics g, int sx, int sy, int ex, int ey, int step, int type) {
    int t1 = step & 15;
    int t2 = t1 - 1;
    if (t2 < 0) t2 = 0;
    
    int dx = ex - sx;
    int dy = ey - sy;
    
    // Step 0 gives t1 = t2 = 0, so the two points match and nothing is drawn. With dx=100 and
    // t1=8, the offset is 16000>>8 = 62.
    int p1x = ((dx * 20) * t1) >> 8;
    int p1y = (((dy * 20) * t1) - (AudioControl.sin( 64 + (t1 << 6) ) >> 4)) >> 8;
    int px1 = sx + p1x;
    int py1 = sy + p1y;
    
    int p2x = ((dx * 20) * t2) >> 8;
    int p2y = (((dy * 20) * t2) - (AudioControl.sin( 64 + (t2 << 6) ) >> 4)) >> 8;
    int px2 = sx + p2x;
    int py2 = sy + p2y;
    
    if (px1 == px2 && py1 == py2) return;
    
    switch (type)
    {
      case 0: // Yellow
        g.setColor(0xFFFF00);
        g.drawLine(px1, py1, px2, py2);
        g.fillRect(px1 - 1, py1 - 1, 3, 3);
        break;
      case 1: // White
        g.setColor(0xFFFFFF);
        g.drawLine(px1, py1, px2, py2);
        break;
      default: // Gray
        g.setColor(0xC0C0C0);
        g.drawLine(px1, py1, px2, py2);
        g.fillRect(px1 - 1, py1 - 1, 3, 3);
        break;
    }
  }
  
  final void drawUnit(Graphics g, int x, int y, int index) {
    short tile = tileMap[index];
    int tOff = 0 + ((tile & 255) << 3);
    int player = (tile & 3072) >> 10;
    
    int tID = platformData[player][tOff + 3] & 255;
    int zone = player; 
    int status = platformData[player][tOff + 7] & 15;
    
    // Other players' units on flagged tiles are only drawn while in status 1
    if (zone != 0) {
       if ((tile & 0x4000) != 0 && status != 1) return; 
    }

    int state = 0;
    int z = 0;
    int fr = (platformData[player][tOff + 7] >>> 8) & 255;

    switch (status) {
      case 0: case 3: state = 0; 

              z = (platformData[player][tOff + 6] & 0xFF00) >> 8; break;
      case 1:
              if (tID == 4 || tID == 8) { state = 3; break; }
              z = -AudioControl.abs( AudioControl.cos( (fr & 0x7) << 7 ) >> 14 );
              state = 4; break;
      case 2: z = -AudioControl.abs( AudioControl.cos( (fr & 0x7) << 7 ) >> 14 );
              state = 2; break;
      case 4: z = -AudioControl.abs( AudioControl.cos( (fr & 0x7) << 7 ) >> 14 );
              state = 1; break;
    }

    int h = 80 + ((platformData[player][tOff + 6] & 0xFF) << 1);
    int animFrame = (z != 0) ? (this.frameCounter & 1) : 0;

    int drawX = x + this.bonusData[h++] * z; 
    int drawY = y + this.bonusData[h] * z;

    int flipX = ((platformData[player][tOff + 4] & 0x4000) != 0) ? 2 : 0;
    animFrame += (platformData[player][tOff + 4] & 0x2000) != 0 ? 2 : 0;
    
    if ((platformData[player][tOff + 4] & 0x1000) != 0) {
       zone = 3; 
       // The 0x1000 flag lasts for one draw only; zone 3 makes drawUnitSprite draw nothing, so the
       // unit is skipped for this frame.
       platformData[player][tOff + 4] &= 0xefff;
    }
    
    switch (state) {
      case 0: drawUnitSprite(g, tID, drawX, drawY, animFrame, flipX, zone); break;
      case 1: case 2: case 4:
        // animFrame decides whether the sprite goes under or over the effect.
        if (animFrame == 0) drawUnitSprite(g, tID, drawX, drawY, animFrame, flipX, zone);
              // fr is local here and never written back, so the effect shows only for the advanced
              // phases 0-3.
              fr = (fr + 2) & 7;
              if (fr < 4) {
                  int attackX = x - 12 * this.bonusData[h - 1] - 8;
                  int attackY = y - (12 * this.bonusData[h]) - 8;
                  drawEffect(g, state, attackX, attackY, fr, flipX);
              }
            if (animFrame != 0) drawUnitSprite(g, tID, drawX, drawY, animFrame, flipX, zone);
            break;
      case 3:
        if (animFrame == 0) drawUnitSprite(g, tID, drawX, drawY, animFrame, flipX, zone);
              int destY = platformData[player][tOff + 5] >>> 8;
              int destX = platformData[player][tOff + 5] & 255;
              int sX = destY - (platformData[player][tOff + 0] >>> 8);
              int sY = destX - (platformData[player][tOff + 0] & 255);
              // Isometric offset of the target tile; e.g. sX=2, sY=1 gives fx=26 and fy=36.
              int fx = 26 * (sX - sY);
              int fy = (sX + sY) * 12;
              if (tID == 4) drawTrajectory(g, x, y - 4, x + fx, y + fy, fr, 1);
              else drawTrajectory(g, x, y - 4, x + fx, y + fy, fr, 0);
        if (animFrame != 0) drawUnitSprite(g, tID, drawX, drawY, animFrame, flipX, zone);
        break;
    }

    tile = platformData[player][tOff + 4];
    x = drawX; y = drawY + (-5); // Health bar offset
    y -= (this.script[tID] >> 1) + 5;

    int bonus = 0;
    switch (platformData[player][tOff + 7] & 0xF) {
      case 0: bonus = -1; break;
      case 1: bonus = 16; break;
      case 4: bonus = 32; break;
    }
    if (bonus >= 0) {
      drawSprite(g, 9, x - 20, y - 9, 0, bonus, 16, 16, 0, 0);
      x += 9;
    }

    int health = tile & 0xFF;
    if (health < 255 || (tile & 0x8000) != 0) {
      x -= 9;
      int color = 0xFF00;
      if ((tile & 0x8000) != 0) {
        g.setColor(0);
        g.fillRect(x, y, 18, 4);
        g.setColor((this.charCount != -1) ? 0xffffff : 0);
        g.fillRect(x - 1, y - 1, 18, 4);
        color = (this.index != -1) ? color : 0x21ff;
      } else {
        g.setColor(0);
        g.fillRect(x - 1, y - 1, 18, 4);
      }
      // Health 0-255 maps to 1-16 pixels; e.g. health 100 gives 7 green and 9 red.
      int bar = (health >> 4) + 1;
      g.setColor(color);
      g.fillRect(x, y, bar, 2);
      g.setColor(0xff0000);
      g.fillRect(x + bar, y, 16 - bar, 2);
    }
  }

  final void drawResource(Graphics g, int x, int y, int index) {
    int i = 0, j = 0;
    i += tileMap[index] & 3;
    if (i == 1) drawFrame(g, i, x + 12, y + 16, 0);
    else drawFrame(g, i, x, y, 0);

    if ((tileMap[index] & 128) != 0) {
      x -= 8; y -= 4;
      g.setColor(0);g.fillRect(x, y, 18, 4);
      g.setColor(14474460);g.fillRect(x - 1, y - 1, 18, 4);
      i = (tileMap[index] & 124) >> 2;
      // The amount in bits 2-6 (0-31) is halved to a 0-16 pixel bar; 31 gives a full 16.
      j = (i + 1 >> 1);
      g.setColor(65280);g.fillRect(x, y, j, 2);
      g.setColor(16711680);g.fillRect(x + j, y, 16 - j, 2);
    }
  }

  
  final void drawUnitSprite(Graphics g, int index, int x, int y, int frameIdx, int player, int z) {
    if (z == 3) return;
    int script_val = this.script[index];

    // Per-type frame offsets start at byte 10 of the type's 8-byte block
    int i = (index << 3) + (10 + (frameIdx << 1));

    int hx = this.script[i++];
    int hy = this.script[i];
    int blockIdx = 22 + index;
    
    drawSprite(g, blockIdx, x, y, hx, 0, hy, script_val, player, z);
  }

  final void drawBuilding(Graphics g, int x, int y, int index) {
    short tile = tileMap[index];
    int tOff = 0 + ((tile & 255) << 2);
    int player = (tile & 3072) >> 10;
    
    int state = buildings[player][tOff + 2];
    int tID = buildings[player][tOff + 3];
    int build = playerStats[player][0];
    int zone = player;

    int animFrame = 0;

    if (tID >= 12) {
      animFrame = 0 + this.counters[36];
      animFrame += this.counters[40];
      animFrame += this.counters[43];
      animFrame = 33 + this.metaData[animFrame + ((tID & 255) << 2)];
    } else {
              animFrame = 33 + this.metaData[build + ((tID & 255) << 2)];
    }

    // While bit 30 is set, the low byte takes the hit points, or the whole word becomes 255 once
    // they reach 255, which also clears every flag.
    if ((state & 1073741824) != 0) {
      int hp = state & 65535;
              if (hp >= 255) {
        buildings[player][tOff + 2] = 255;
              } else {
        buildings[player][tOff + 2] &= -256;
        buildings[player][tOff + 2] |= hp;
      }
              animFrame = 32;
    }

    if ((state & 268435456) != 0) {
      buildings[player][tOff + 2] &= -268435457;
      zone = 3;
    }
          
    // The job id sits in the top byte of the type word; without one, or while in frame 32, only
    // the building is drawn.
    if ((tID & ~0xff) == 0 || animFrame == 32) {
              drawFrame(g, animFrame, x, y, zone);
    } else {
        
        int jobId = tID >>> 24;
        
              int js = this.jobs[player][jobId + 2];
        int js_hi = js >>> 8;
        int js_lo = js & 255;
        
              int sX = js_hi - (buildings[player][tOff + 0] >>> 8);
              int sY = js_lo - (buildings[player][tOff + 0] & 255);
              
              int fx = 26 * (sX - sY);
              int fy = (sX + sY) * 12;
              
              int range = playerStats[player][0x2F];
              
        // Draw the building and its path in depth order
        if (fy >= -10) {
          drawFrame(g, animFrame, x, y, zone);
                  drawTrajectory(g, x, y - 32, x + fx, y + fy, this.jobs[player][jobId + 3], range);
        } else {
          drawTrajectory(g, x, y - 32, x + fx, y + fy, this.jobs[player][jobId + 3], range);
          drawFrame(g, animFrame, x, y, zone);
        }
    }

    // The bar shows while any of bits 16-31 is set.
    if ((state & 4294901760L) != 0 || (state & 2147483648L) != 0) {
      int f = (animFrame << 1) + 1;
      int frameH = this.animData[f];
      y -= frameH; 
      
      x -= 16; 
      y -= 5;
      
      g.setColor(0);g.fillRect(x, y, 34, 4);
      g.setColor(0);g.fillRect(x - 1, y - 1, 34, 4);
      
      int bar = 0;
      if ((state & 16711680) == 0) {
         // The low byte plus one (1-256) shifted by 3 gives up to 32 pixels; 255 fills the bar.
         bar = (state & 0xFF) + 1; 
         g.setColor(0xFF00);
      } else {
        bar = ((state & 0xFF00) >> 8) + 1; 
        
        // Bit 29 hides the queue count and tints the bar magenta.
        if ((state & 536870912) == 0) {
             String s = "" + ((state >> 16) & 0xFF);
             int sw = stringWidth(s);
             int centerY = y - (this.fontHeight >> 1);
             g.drawString(s, x - sw - 4, centerY, 20);
          g.setColor(0x0000ff);
        } else g.setColor(0xff00ff);
      }
      int bar_w = bar >> 3;
      g.fillRect(x, y, bar_w, 2);
      if ((state & 16711680) == 0) g.setColor(16711680);
      else g.setColor(0x8080ff);
      g.fillRect(x + bar_w, y, 32 - bar_w, 2);
    }
  }

  public final boolean placeUnit(int player, int type, int cx, int cy, boolean cost)
  {
    int px = cx & 63, py = cy & 63; 
    int idx = px + (py << 6);

    if ((this.tileMap[idx] & 4095) != 0) return false;
    
    if (cost) {
      payUnitCost(player, 0, type);
    }
    addRecord(player, 2, type);
        
    int n = this.playerStats[player][2]; 
    // The cost and the record above are already applied when this limit rejects the unit. 26 slots
    // of 8 shorts fit the slot number in the tile's low byte.
    if (n >= 26) { return false; }
    
    int base = 0 + (n << 3);
    // Tile layout: top four bits kept, bit 9 marks a unit, bits 10-11 hold the owner, the low byte
    // holds the slot.
    this.tileMap[idx] = (short)(((this.tileMap[idx] & 61440) | 512 | n | (short)((player << 10) & 3072))); 
    int enc = px << 8 | py;
    // Packed as x<<8|y. Word 0 is the current tile and word 2 the target; tickSlot moves the unit
    // while they differ.
    this.platformData[player][base + 0] = (short) enc;
    this.platformData[player][base + 2] = (short) enc;
    this.platformData[player][base + 1] = (short) enc;
    this.platformData[player][base + 3] = (short) type; 
    // Word 4 low byte is health, so 255 means full and hides the health bar.
    this.platformData[player][base + 4] = 255;
    this.platformData[player][base + 6] = 0;
    this.platformData[player][base + 7] = 0;
    
    if ((this.index == type || this.index == -1) && (this.mode == 0) && (this.charCount == -1) && (player == 0) && ((this.index != -1) || (type >= 2)))
      this.platformData[player][base + 4] |= -32768;
      
    if (player == 0) clearNeighborFlags(0, this.playerStats[player][2]); 

    this.playerStats[player][0x37] += this.playerStats[player][0x17 + type] + this.playerStats[player][0x0D + type];
    this.playerStats[player][2]++;
    this.playerStats[player][86]++;
    
    // Types 0 and 1 share the first per-type counter.
    type--; if (type < 0) type = 0;
    this.playerStats[player][0x39 + type]++;
    
    return true;
  }

  
  final int claimUnit(int player, int kind)
  {
    int startMatch = 0;
    switch (kind) {
      case 7: startMatch = 2; break;
      case 9: startMatch = 3; break;
      case 2: case 3: startMatch = 10; break;
      case 5: case 6: startMatch = 8; break;
      case 8: startMatch = 6; break;
      case 4: startMatch = 7; break;
      case 0: startMatch = 11; break;
    }

    int idx = 0;
    for (int n = 0; n < this.playerStats[player][4]; n++) {
      int type = this.buildings[player][idx + 3] & 255;
      if (type == startMatch) {
        // Only the first building of the matching type is tried; if its bit 30 is set the claim
        // fails without looking further.
        if ((this.buildings[player][idx + 2] & 1073741824) != 0) return -1;
        // Adding 65536 bumps the queue count in bits 16-23, which drawBuilding prints beside the
        // bar. The returned value is the building's array offset, which is four times its slot
        // number.
        this.buildings[player][idx + 2] += 65536;
        this.playerStats[player][0x31]++;
        
        int tidx = kind - 1;
        if (tidx < 0) tidx = 0;
        this.playerStats[player][0x42 + tidx]++;
        
        return idx;
      }
      idx += 4;
    }
    return -1;
  }

  final void remapOwner(int oldId, int newId) {
    int oldIdx = oldId - 1, newIdx = newId - 1;
    int t1 = oldIdx; int t2 = newIdx;
    if (t1 < 0) t1 = 0; if (t2 < 0) t2 = 0;
    
    for (int player = 0; player < 2; player++) {
      int idx = 0;
      int count = this.playerStats[player][2];
      for (int n = 0; n < count; n++) {
        int type = this.platformData[player][idx + 3] & 255;
        if (type == oldId) {
          // The high byte of word 3 is kept and only the type byte is replaced.
          this.platformData[player][idx + 3] &= 0xff00;
          this.platformData[player][idx + 3] |= newId;
        }
        idx += 8;
      }
      this.playerStats[player][0x39 + t2] = this.playerStats[player][0x39 + t1];
      this.playerStats[player][0x39 + t1] = 0;
      this.playerStats[player][0x42 + t2] = this.playerStats[player][0x42 + t1];
      this.playerStats[player][0x42 + t1] = 0;
    }
  }

  final void tickSlot(int player, int offset)
  {
    short s = 0;
    // Count down the cooldown in bits 8-11, else move the unit toward its target
    if (((s = this.platformData[player][offset + 6]) & 3840) != 0) {
      short m = 0;
      switch (this.platformData[player][offset + 3] & 255) {
        case 0: case 1: m = 512; break;
        case 2: case 4: m = 768; break;
        case 3: case 5: case 6: m = 1024; break;
        case 7: case 8: m = 256; break;
        case 9: m = 1536; break;
        default: return;
      }
      // The cooldown drops by the per-type step and the low byte is kept. If the drop wraps, the
      // masked result exceeds s and the cooldown is zeroed; e.g. 0x100 minus step 0x200 gives
      // 0xF00, which is then cleared.
      this.platformData[player][offset + 6] = 
        (short)(((s - m) & 3840) | (s & 255));
      if (s < this.platformData[player][offset + 6]) this.platformData[player][offset + 6] &= 255;
    } 
    else if (this.platformData[player][offset + 0] != this.platformData[player][offset + 2]) {
      int idx = offset >> 3;
      if (player == 0) {
        // In play mode 1 the player's neighbor flags are lifted before the move check and set
        // again afterwards, so the unit's own flags neither block it nor stay at its old tile.
        if (SaveStore.playMode == 1) restoreNeighborFlags(0, idx);
        if (canAdvance(0, idx)) advanceUnit(0, idx);
        if (SaveStore.playMode == 1) clearNeighborFlags(0, idx);
      } else {
        if (canAdvance(player, idx)) advanceUnit(player, idx);
      }
    }
  }
  
  public final void removeUnit(int player, int index)
  {
    if (SaveStore.playMode == 1) {
       restoreNeighborFlags(0, index);
    }
    this.playerStats[player][2]--;
    
    // This is computed after the decrement, so last is the offset of the final occupied slot;
    // offset equal to last means the removed unit was already last and nothing moves.
    int last = this.playerStats[player][2] << 3;
    int offset = index << 3;
    
    if ((player == 0) && (last == 0) && (this.playerStats[0][4] == 0)) {
      raiseEvent(0, 96, 1);
    }
    
    int pos = this.platformData[player][offset + 0];
    pos = ((pos >>> 8 & 63) + ((pos & 63) << 6));
    // The tile keeps only bit 14; the unit marker, owner bits and slot number are all cleared.
    this.tileMap[pos] = 16384;
    
    int type = this.platformData[player][offset + 3] & 255;
    addRecord(player, 0, type);
    
    this.playerStats[player][0x37] -= this.playerStats[player][0x17 + type] + this.playerStats[player][0x0D + type];
    type--; if (type < 0) type = 0;
    this.playerStats[player][0x39 + type]--;
    
    // Move the last unit into the freed slot
    if (offset < last)
    {
      pos = this.platformData[player][last + 0];
      pos = ((pos >>> 8 & 63) + ((pos & 63) << 6));
      
      this.tileMap[pos] &= -256;
      this.tileMap[pos] |= (short)index;
      
      for (int i = 0; i < 8; i++) {
        this.platformData[player][offset++] = this.platformData[player][last];
        this.platformData[player][last++] = 0;
      }
    }
    
    this.playerStats[player][87]++;
    if (player == 0) this.dirty2 = true;
  }

}
