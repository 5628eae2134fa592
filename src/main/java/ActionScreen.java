/*
 * Keeps the player-side state of an action scene: a vector of 14-byte unit records, a 60-row stock
 * table, a combat action table and a few counters, all sized and reset by the constructor before
 * the scene is activated. handleKey turns direction keys into setMotion calls and sends the select
 * key to the painter, while applyAction is the one place that changes stock, units, hero timers or
 * bonus by op code, with painter.check able to refuse stock and unit changes. allocateTable builds
 * the action table whose row i holds id i + 2. updateTable either copies entry values back into it
 * or rebuilds the entry list for a group from row ranges of it, and loadEntries fills the detail
 * columns of each listed entry from entryTable.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 行动类场景，处理按键、库存与动作表。
 */
public class ActionScreen extends BaseScreen {
    /**
     * 主游戏视图引用。
     */
    private GameView canvas;

    /**
     * 用户输入等待标记。
     */
    protected boolean waiting;

    /**
     * 单位集合。
     */
    protected Vector units;

    /**
     * 槽位状态表。
     */
    protected byte[][] slots;

    /**
     * 当前选中的槽位索引。
     */
    protected byte selectedSlot;

    /**
     * 最近一次执行的动作标识。
     */
    protected byte lastAction;

    /**
     * 库存映射表。
     */
    protected byte[][] stock;

    /**
     * 最大库存容量。
     */
    protected int maxStock;

    /**
     * 单项库存数量上限。
     */
    protected byte maxCount;

    /**
     * 可承载的最大等级。
     */
    protected byte maxLevel;

    /**
     * 状态刷新计时。
     */
    protected int pendingTicks;

    /**
     * 动作队列。
     */
    protected Vector queue;

    /**
     * 资源数量。
     */
    protected int bonus;

    /**
     * 当前选择的物品槽位。
     */
    protected byte selectedItem;

    /**
     * 战斗动作查询表。
     */
    protected byte[][] table;

    /**
     * 调试模式下保存的模式值。
     */
    protected byte savedMode;

    /**
     * 初始化行动场景数据并激活场景。
     *
     * @param model 共享数据模型
     */
    public ActionScreen (GameModel model) {
        super(model);
        units = new Vector();
        // Four slot rows of 14 bytes each, matching the 14-byte size used for unit records in
        // applyAction.
        slots = new byte[4][14];
        selectedSlot = 0;
        lastAction = -1;
        // Stock rows are indexed by object id and hold [id, stockTable value, count], so ids
        // passed to applyAction for ops 4 to 7 must be 0 to 59.
        stock = new byte[60][3];
        maxStock = 9999;
        // Only maxCount is checked in this class, by applyAction, which refuses any stock change
        // that would push a count above 99.
        maxCount = 99;
        maxLevel = 99;
        pendingTicks = 0;
        queue = new Vector();
        bonus = 0;
        selectedItem = -1;
        savedMode = 0;
        // Cached view; at this point it is the same object as model.canvas, which other methods
        // also use directly.
        canvas = model.canvas;
        // Runs last, so every field above is already set when the scene becomes active.
        activate(true);
    }

    /**
     * 推动自动战斗计时，满足等级后提示玩家。
     *
     * @param dt 时间增量
     */
    void advanceTimers (int dt) {
        boolean levelUp;
        for (int k = 0; k < model.heroes.length; k++) {
            // Skips heroes that are inactive, finished, or whose attrs[5] has already reached
            // model.player.maxLevel.
            if (!model.heroes[k].active || model.heroes[k].isFinished() ||
                model.heroes[k].attrs[5] >= model.player.maxLevel) continue;
            // Example: timers[0] = 90, timers[1] = 100 and dt = 30 give 120, which is above 100,
            // so the loop below runs.
            model.heroes[k].timers[0] += dt;
            levelUp = false;
            // updateSlot is called for as long as timers[0] stays above timers[1]; levelUp only
            // records that at least one call happened, so each hero gets at most one message per
            // call.
            while (model.heroes[k].timers[0] > model.heroes[k].timers[1]) {
                model.heroes[k].updateSlot(0, 0, 0, true);
                levelUp = true;
            }
            if (levelUp) {
                // The leading "" makes every + a string join, so the number 1 is added as the text
                // "1"; the level shown is attrs[5] after the updates above.
                MessageBox.of(model).show(
                    "" + model.prefix + 1 + model.texts[112 + model.heroes[k].attrs[20]]
                        + model.suffix + model.texts[117] +
                        model.heroes[k].attrs[5] + model.texts[118], null, 2);
            }
        }
    }

    /**
     * 切换槽位并标记需要刷新的状态。
     *
     * @param slot 目标槽位
     */
    void setStage (int slot) {
        // Stored before updateSlot runs; updateStats later reads attrs[13] as the row of
        // slotTable.
        attrs[13] = (byte)slot;
        updateSlot(1, slot, 0, false);

        currentSlot = (byte)slot;

        // Switching slots restarts the refresh count from zero.
        pendingTicks = 0;
    }

    /**
     * 根据操作码调整库存或单位数量。
     *
     * @param idx    对象编号
     * @param op     指令类型
     * @param amount 变化量
     * @return 是否成功应用
     */
    boolean applyAction (int idx, int op, int amount) {
        // Ops 4 to 7 change stock row idx. Example: a count of 95 plus 5 gives 100, above maxCount
        // 99, so the call returns false and nothing changes; painter.check must also agree.
        if (op == 4 || op == 5 || op == 6 || op == 7) {
            if (stock[idx][2] + amount > maxCount) {
                return false;
            }
            if (!model.painter.check(idx, op, amount, true)) {
                return false;
            }
            // The row keeps the id, the value from column 1 of stockTable and the running count.
            int a = model.canvas.lookup(model.canvas.stockTable, idx, 1, 0, null, false);
            stock[idx][0] = (byte)idx;
            stock[idx][1] = (byte)a;
            stock[idx][2] += amount;
        }else if (op == 8) {
            // Op 8 turns amount into timer time at ten per unit, so amount 3 advances every
            // eligible hero by 30.
            advanceTimers(amount * 10);
        } else if (op == 9) {
            // Op 9 adds idx itself to bonus; amount is not used here.
            bonus += idx;
        } else {
            // Every other op is a unit change, and it is checked with a quantity of 1 whatever
            // amount is.
            if (!model.painter.check(idx, op, 1, true)) {
                return false;
            }
            int c = model.canvas.lookup(model.canvas.unitTable, idx, 1, 0, null, false);
            // A negative amount removes one unit at index -amount - 1, so -1 removes the first
            // unit. Otherwise a copy of the array is appended amount times; an amount of 0 adds
            // nothing but still returns true.
            if (amount < 0) {
                units.removeElementAt(-amount - 1);
            } else {
                // New record: [0] id, [1] unitTable column 1, [2] = 1, [3] unitTable column 2, and
                // one flag per count p from column 10 at bytes 5, 7, 9 and so on; p = 2 sets u[5]
                // and u[7], and p can be at most 5 to stay inside 14 bytes.
                byte[] u = new byte[14];
                u[0] = (byte)idx;
                u[1] = (byte)c;
                u[2] = 1;
                u[3] = (byte)canvas.lookup(canvas.unitTable, idx, 2, 0, null, false);
                int p = canvas.lookup(canvas.unitTable, idx, 10, 0, null, false);
                if (p > 0) {
                    for (int i = 0; i < p; i ++) {
                        u[5 + i * 2] = 1;
                    }
                }
                for (int i = 0; i < amount; i ++) {
                    // Each element gets its own array, so later edits to one unit's bytes leave
                    // the other copies unchanged.
                    byte[] copy = new byte[u.length];
                    System.arraycopy(u, 0, copy, 0, u.length);
                    units.addElement(copy);
                }
            }
        }
        // Ops 8 and 9 always reach this line; the other ops reach it only after their checks pass.
        return true;
    }

    /**
     * 判定资源或单位是否足够。
     *
     * @param kind   资源类型
     * @param id     对象编号
     * @param amount 数量
     * @return 是否足够
     */
    boolean hasEnough (int kind, int id, int amount) {
        if (kind == 0) {
            // Kind 0 needs 100 points of the player's bonus per unit, so amount 3 needs at least
            // 300.
            if (model.player.bonus >= amount * 100) {
                return true;
            }
        } else if (kind == 1) {
            // Kind 1 counts with both flags true; every other kind counts with both flags false.
            if (model.countItems(id, true, true) >= amount) {
                return true;
            }
        } else if (kind == 2) {
            if (model.countItems(id, false, false) >= amount) {
                return true;
            }
        } else {
            if (model.countItems(id, false, false) >= amount) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理方向键或调试切换。
     *
     * @param key   键码
     * @param flush 是否立即刷新
     */
    void handleKey (int key, boolean flush) {
        // Each of these guards returns before anything changes: a pending screen switch, phase 2,
        // pause, or a busy view.
        if (canvas.nextScreen >= 0) {
            return;
        }
        if (model.phase == 2) {
            return;
        }
        if (model.paused) {
            return;
        }
        if (canvas.busy > 0) {
            return;
        }

        // While a dialog is in a nonzero state, a key press only sets bit 0 of flags.
        if (model.dialog != null && model.dialog.state != 0) {
            model.flags |= 1;
            return;
        }

        // Key 0 is a release: when flush is set, the motion is nonzero and no messages are queued,
        // the motion drops back to 0 with the facing unchanged.
        if (key == 0) {
            model.flags |= 1;
            if (flush && attrs[10] != 0) {
                if (messages.size() == 0) {
                    setMotion(attrs[9], attrs[11], 0);
                }
            }
        } else {
            // Negative key codes and number keys share cases: up gives dir 2, down 0, left 3 and
            // right 1, each only while the motion is 0 or 1.
            int dir = -1;
            switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                if (isStandingOrWalking(attrs[10])) {
                    dir = 2;
                }
                break;

            case -5:
            case Canvas.KEY_NUM5:
                // The tile value is passed twice, and the view refreshes whether or not the cursor
                // is shown.
                if (model.showCursor) {
                    model.painter.interact(model.tiles[model.index], 5,
                                 model.getTileValue(model.frame, model.index, 0, false),
                                 model.getTileValue(model.frame, model.index, 0, false),
                                 model.sprites[model.index], null);
                }
                canvas.refresh();
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if (isStandingOrWalking(attrs[10])) {
                    dir = 0;
                }
                break;

            case -3:
            case Canvas.KEY_NUM4:
                if (isStandingOrWalking(attrs[10])) {
                    dir = 3;
                }
                break;

            case -4:
            case Canvas.KEY_NUM6:
                if (isStandingOrWalking(attrs[10])) {
                    dir = 1;
                }
                break;

            case Canvas.KEY_POUND:
                // Outside debug mode the pound key only refreshes the view.
                if (!GameModel.debugMode) {
                    canvas.refresh();
                    break;
                }
                if (canvas.tutorial[2] != 0 && GameModel.debugMode) {
                    // Toggles mode between 0 and 1. Entering mode 1 saves attrs[60] and forces
                    // attrs[60] to 1 and attrs[22] to 12; leaving restores the saved attrs[60] and
                    // sets attrs[22] to 6.
                    GameModel.mode = (byte)(GameModel.mode == 1 ? 0 : 1);
                    canvas.timer = 30;
                    if (GameModel.mode == 1) {
                        savedMode = model.player.attrs[60];
                        model.player.attrs[60] = 1;

                        model.player.attrs[22] = 12;
                    } else {
                        model.player.attrs[60] = savedMode;
                        model.player.attrs[22] = 6;
                    }
                }
                // Re-applies the player's current facing and motion so the attribute changes above
                // take effect.
                model.player.setMotion(model.player.attrs[9], model.player.attrs[11], model.player.attrs[10]);
                canvas.refresh();
                break;

            case Canvas.KEY_NUM1:
                // Shows the hint under title text 103 only when it is not empty; as the last case
                // it needs no break.
                if (!canvas.hint.equals("")) {
                    MessageBox.of(model).title = model.texts[103];
                    MessageBox.of(model).show(canvas.hint, null, 2);
                }
            }

            // A new direction only turns the actor and keeps its motion. The same direction starts
            // motion 1 if it is not already 1; for example, facing 2 at motion 0 and pressing up
            // gives motion 1.
            if (dir >= 0) {
                finished = false;
                if (attrs[9] != dir) {
                    setMotion(dir, dir, attrs[10]);
                } else {
                    if (attrs[10] != 1) {
                        setMotion(dir, dir, 1);
                        model.flags |= 1;
                    }
                }
            }
        }
    }

    /**
     * 检查移动状态是否为站立 (0) 或行走 (1)。
     *
     * @param motion 移动状态
     * @return 是否站立或行走
     */
    boolean isStandingOrWalking (byte motion) {
        if (motion != 0 && motion != 1) {
            return false;
        }
        return true;
    }

    /**
     * 读取并刷新角色相关统计数据。
     *
     * @param priceId priceTable 中的编号
     */
    void updateStats (byte priceId) {
        for (int i = 0; i < 4; i ++) {
            // Columns 5 to 8 of the slotTable row attrs[13] give the base values in scores[7..10],
            // copied into scores[18..21] as a starting point.
            scores[7 + i] = (short)model.canvas.lookup(model.canvas.slotTable, attrs[13], 5 + i, 0, null, false);
            scores[18 + i] = scores[7 + i];
        }

        // Each level above 1 adds 2 to all four values: attrs[5] = 4 runs three times, for +6, and
        // a level of 1 or less adds nothing.
        for (int i = 0; i < attrs[5] - 1; i ++) {
            for (int k = 0; k < 4; k ++) {
                scores[18 + k] += 2;
            }
        }

        for (int i = 0; i < 4; i ++) {
            // Scales by priceTable columns 1 to 4 in tenths with integer division: value 20 and
            // factor 15 give 20 * 15 / 10 = 30, and a factor of 10 leaves the value as it is.
            scores[18 + i] = (short)(scores[18 + i] * model.canvas.lookup(model.canvas.priceTable, priceId, i + 1, 0, null, false) / 10);
        }
    }

    /**
     * 从数据表载入入口属性。
     */
    void loadEntries () {
        for (int i = 0; i < entries.length; i ++) {
            // Entries are packed from row 0, and the first row with column 1 equal to 0 ends the
            // list.
            if (entries[i][1] == 0) {
                break;
            }
            // Columns 3 to 8 of each entry take entryTable columns 3, 4, 1, 2, 5 and 7, in that
            // order.
            entries[i][3] = (byte)model.canvas.lookup(model.canvas.entryTable, entries[i][0], 3, 0, null, false);
            entries[i][4] = (byte)model.canvas.lookup(model.canvas.entryTable, entries[i][0], 4, 0, null, false);
            entries[i][5] = (byte)model.canvas.lookup(model.canvas.entryTable, entries[i][0], 1, 0, null, false);
            entries[i][6] = (byte)model.canvas.lookup(model.canvas.entryTable, entries[i][0], 2, 0, null, false);
            entries[i][7] = (byte)model.canvas.lookup(model.canvas.entryTable, entries[i][0], 5, 0, null, false);
            entries[i][8] = (byte)model.canvas.lookup(model.canvas.entryTable, entries[i][0], 7, 0, null, false);

            // Any loaded entry with a value of 90 or more in column 8 sets allowLate; nothing here
            // clears it.
            if (entries[i][8] >= 90) {
                model.allowLate = true;
            }

            String[] arg_str = new String[] {
                    ""};
            // The one-element array carries the text of column 6, which is read back from
            // arg_str[0] after the lookup.
            model.canvas.lookup(model.canvas.entryTable, entries[i][0], 6, 0, arg_str, false);
            if (!arg_str[0].equals("")) {
                // The format is a first number, then '/'-separated groups of three '%'-separated
                // numbers: "3/1%2%4/5%6%7" gives [9] = 3, [10..12] = 1, 2, 4 and [13..15] = 5, 6,
                // 7. Text that is not a number makes parseInt throw NumberFormatException.
                String[] s = GameView.split(arg_str[0], '/');
                entries[i][9] = (byte)Integer.parseInt(s[0]);
                for (int j = 1, offset = 0; j < s.length; j ++, offset ++) {
                    String[] as = GameView.split(s[j], '%');
                    entries[i][10 + offset * 3] = (byte)Integer.parseInt(as[0]);
                    entries[i][10 + offset * 3 + 1] = (byte)Integer.parseInt(as[1]);
                    entries[i][10 + offset * 3 + 2] = (byte)Integer.parseInt(as[2]);
                }
            }
        }
    }

    /**
     * 更新操作表中的入口信息。
     *
     * @param all 为真时把入口写回表中，否则按组重建入口
     * @param n   组号
     */
    void updateTable (boolean all, byte n) {
        if (all) {
            for (int i = 0; i < entries.length; i ++) {
                for (int k = 0; k < table.length; k ++) {
                    // Writes back to the first table row with the same id, and only for entries
                    // whose column 1 is nonzero.
                    if (entries[i][0] == table[k][0] && entries[i][1] != 0) {
                        table[k][1] = entries[i][1];
                        table[k][2] = entries[i][2];
                        break;
                    }
                }
            }
        } else {
            int b = 0, e = 0;

            // A rebuild starts from an all-zero entry list.
            for (int i = 0; i < entries.length; i ++) {
                for (int j = 0; j < entries[i].length; j ++) {
                    entries[i][j] = 0;
                }
            }

            // Group n covers ids b to e, and because allocateTable gives row i the id i + 2, those
            // are rows b - 2 to e - 2; for example, n = 2 gives ids 7 to 9, which are rows 5 to 7.
            switch (n) {
            case 0:
                b = 2;
                e = 3;
                break;

            case 1:
                b = 20;
                e = 21;
                break;

            case 2:
                b = 7;
                e = 9;
                break;

            case 3:
                b = 4;
                e = 6;
                break;

            case 4:
                b = 10;
                e = 12;
                break;

            case 5:
                b = 13;
                e = 15;
                break;

            case 6:
                b = 16;
                e = 18;
                break;

            case 7:
                b = 19;
                e = 19;
                break;
            }

            byte from = (byte)(b - 2), to = (byte)(e - 2);
            byte count = 0;
            // Rows of the chosen group with a positive column 1 are listed first, in table order.
            for (int i = from; i <= to; i ++) {
                if (table[i][1] > 0) {
                    entries[count][0] = table[i][0];
                    entries[count][1] = table[i][1];
                    entries[count][2] = table[i][2];
                    count ++;
                }
            }

            int[] types = new int[8];
            for (int i = 0; i < types.length; i ++) {
                types[i] = 0;
            }
            for (int i = 0; i < types.length; i ++) {
                // Marks each other group whose value in the player's row attrs[20] - 1 is 2, apart
                // from the old group attrs[60] and the new group n; attrs[20] must be at least 1.
                if (model.player.table[attrs[20] - 1][i] == 2
                        && i != attrs[60] && i != n) {
                    types[i] = 3;
                }
            }
            // When the group changes, the old group is marked in full if its value is 2; otherwise
            // only its rows whose column 1 is 5 are carried over.
            if (n != attrs[60]) {
                if (model.player.table[attrs[20] - 1][attrs[60]] == 2) {
                    types[attrs[60]] = 3;
                } else {
                    switch (attrs[60]) {
                    case 0:
                        b = 2;
                        e = 3;
                        break;

                    case 1:
                        b = 20;
                        e = 21;
                        break;

                    case 2:
                        b = 7;
                        e = 9;
                        break;

                    case 3:
                        b = 4;
                        e = 6;
                        break;

                    case 4:
                        b = 10;
                        e = 12;
                        break;

                    case 5:
                        b = 13;
                        e = 15;
                        break;

                    case 6:
                        b = 16;
                        e = 18;
                        break;

                    case 7:
                        b = 19;
                        e = 19;
                        break;
                    }
                    from = (byte)(b - 2);
                    to = (byte)(e - 2);
                    for (int i = from; i <= to; i ++) {
                        if (table[i][1] == 5) {
                            entries[count][0] = table[i][0];
                            entries[count][1] = table[i][1];
                            entries[count][2] = table[i][2];
                            count ++;
                        }
                    }
                }
            }
            // Updated only here, because the steps above still need the old group number.
            attrs[60] = n;
            // Rows of every marked group with a positive column 1 come next, in group order.
            for (int i = 0; i < types.length; i ++) {
                if (types[i] == 3) {
                    switch (i) {
                    case 0:
                        b = 2;
                        e = 3;
                        break;

                    case 1:
                        b = 20;
                        e = 21;
                        break;

                    case 2:
                        b = 7;
                        e = 9;
                        break;

                    case 3:
                        b = 4;
                        e = 6;
                        break;

                    case 4:
                        b = 10;
                        e = 12;
                        break;

                    case 5:
                        b = 13;
                        e = 15;
                        break;

                    case 6:
                        b = 16;
                        e = 18;
                        break;

                    case 7:
                        b = 19;
                        e = 19;
                        break;
                    }
                    from = (byte)(b - 2);
                    to = (byte)(e - 2);
                    for (int k = from; k <= to; k ++) {
                        if (table[k][1] > 0) {
                            entries[count][0] = table[k][0];
                            entries[count][1] = table[k][1];
                            entries[count][2] = table[k][2];
                            count ++;
                        }
                    }
                }
            }

            // The list always ends with the row id 1, 5, 5 at position count, so entries needs one
            // row more than the rows copied above.
            entries[count][0] = 1;
            entries[count][1] = 5;
            entries[count][2] = 5;
        }
    }

    /**
     * 按类型分配并初始化战斗动作表。
     *
     * @param g 表类型
     */
    void allocateTable (byte g) {
        // Type 0 gives an all-zero 3 by 8 table, type 1 gives the 20-row id table, and any other
        // value leaves table as it was.
        switch (g) {
        case 0:
            table = new byte[3][8];
            for (int i = 0; i < table.length; i ++) {
                for (int j = 0; j < table[i].length; j ++) {
                    table[i][j] = 0;
                }
            }
            break;

        case 1:
            table = new byte[20][3];
            for (int i = 0; i < table.length; i ++) {
                // Ids 2 to 21, matching the id ranges that updateTable uses for its groups.
                table[i][0] = (byte)(i + 2);
                table[i][1] = 0;
                table[i][2] = 0;
            }
            // Row 1 (id 3) gets 5. Rows 0, 2, 5, 8, 11, 14 and 17 (ids 2, 4, 7, 10, 13, 16 and 19)
            // get 1; these are the first ids of groups 0 and 2 to 7, while group 1's rows 18 and
            // 19 stay at 0.
            table[1][1] = 5;
            table[0][1] = 1;
            table[2][1] = 1;
            table[5][1] = 1;
            table[8][1] = 1;
            table[11][1] = 1;
            table[14][1] = 1;
            table[17][1] = 1;
            break;
        }
    }
}
