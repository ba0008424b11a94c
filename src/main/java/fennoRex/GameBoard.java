/*
 * Runs a falling-block matching game on a 5-by-12 grid: a vertical two-cell piece drops from the
 * top middle and lands, and lines of same-colored cells are marked to dissolve so that the cells
 * above fall into the gaps. Each frame goes through paint, which draws the backdrop, side panels
 * and board background, then advances every cell animation through drawCells and animateCell. Only
 * on frames where no cell is animating and no backdrop is shown does paint call update, which
 * drops the piece through moveCursor and creates the next one with spawnPiece. Two parallel grids
 * hold the board: cellColors (-1 empty, -3 a row pushed in from below, 0 to 5 a color) and
 * cellStates, whose value ranges encode resting, flashing, falling, rolling, dissolving and
 * waiting-to-clear cells. loadStep must be called repeatedly to load graphics before painting, and
 * reset prepares the grid, stats and first piece from GameScreen.levelIndex.
 */
package fennoRex;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {
    /**
     * chainMode picks line matching over connected-group matching, sideChain makes the cells above
     * a falling cell drop with it, diagonalLink lets a sideways move drag the cell above, and
     * strictChain admits diagonal neighbors in group mode.
     */
    public static boolean diagonalLink = false, sideChain = true, chainMode = true, strictChain = true, tiledBackground = true;
    private static byte queueSize = 2;
    /**
     * These are computed once at class load from the flags' values at that moment: with chainMode
     * true and queueSize 2, columnCount is 5. That gives a 120 by 288 board centered on a 240 by
     * 320 screen at (60, 16), and a 48 by 72 preview panel.
     */
    public static final int columnCount = (chainMode && queueSize > 2) ? 6 : 5,
            cellSize = 24,
            boardWidth = cellSize * columnCount,
            boardHeight = (cellSize * 12),
            boardY = (320 - boardHeight) >> 1,
            boardX = (240 - boardWidth) >> 1,
            halfCell = cellSize >> 1,
            panelWidth = cellSize + (halfCell << 1),
            panelHeight = cellSize * queueSize + (halfCell << 1);
    private int rowCount = 12;
    private SpriteSheet blockSprite = null, effectSprite = null;
    /**
     * Center points of the panels: row 0 is the preview to the right of the board at (210, 160),
     * and rows 1 to 6 belong to the stats entry of the same index. For example, row 4 gets y = 320
     * - (((320 - 72) >> 1) >> 1) = 258.
     */
    public static final int panelPositions[][] = {
        {boardX + boardWidth + (boardX >> 1), 320 / 2},
        {boardX >> 1, 20 + 25},
        {boardX >> 1, 20 + (23 + 23) + (59 - 23) + 3},
        {boardX >> 1, 165},
        {boardX + boardWidth + (boardX >> 1), 320 - ((320 - panelHeight >> 1) >> 1)},
        {boardX + boardWidth + (boardX >> 1), (320 - panelHeight >> 1) >> 1},
        {boardX >> 1, 225}
    };
    /**
     * pieceColors is the falling piece, with index 0 as its bottom cell. previewColors is the next
     * piece shown in the preview panel.
     */
    public int[] pieceColors = new int[queueSize], previewColors = new int[queueSize];
    /**
     * Stats slots: 1 score, 2 best score, 3 cells still to clear, 4 cells cleared at the last
     * spawn, 5 level number, 6 time left. Slot 0 is never drawn.
     */
    public int[] stats = {0, 0, 0, 0, 0, 0, 0}, displayedStats = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Digit counts for numberToText, indexed like stats.
     */
    private final int[] statDigits = {0, 5, 5, 3, 2, 2, 3};
    private Image backgroundImage, tileImage;
    /**
     * Image sizes, the number of tiles each background needs, and the frame counters that drive
     * the scrolling offset.
     */
    private int bgWidth, bgHeight, tileWidth, tileHeight, scrollX, scrollY, bgTilesX, bgTilesY, tilesAcross, tilesDown;
    /**
     * Both grids are indexed [column][row], with row 0 at the top of the board.
     */
    public int[][] cellColors = new int[columnCount][rowCount], cellStates = new int[columnCount][rowCount];
    /**
     * Position of the falling piece's bottom cell. After a landing headRow becomes -10, which the
     * moveCursor guard (headRow > -2) rejects until spawnPiece runs again.
     */
    public int headRow = -1, headColumn = columnCount >> 1;
    private final int slotCount = 6;
    /**
     * How many times each color has entered a falling piece; pickWeightedColor favors the colors
     * with the lowest counts.
     */
    private int[] colorUsage = new int[slotCount];
    private final int[] colorTable = {0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0xFF00FF, 0x00AEEF};
    /**
     * dropDelay is milliseconds between drops and dropFrames is the same span in frames, while
     * frameCounter counts frames since the last drop. fallStep and clearStep are added to
     * cellStates each frame for falling and dissolving cells.
     */
    public static int dropDelay = 800, dropFrames = 10, frameCounter = 0, fallStep = 16, clearStep = 17;
    private boolean needsRecalc = true;
    public static boolean flashEnabled = true;
    public boolean animating = false;
    /**
     * Set when the timer wraps, and consumed at the next landing, when collapseRows pushes a new
     * row in from below.
     */
    private boolean bonusReady = false;
    public boolean boostActive = false;
    public int clearedCount = 0;
    private int minMatch = 3;
    public boolean visible = true;
    public boolean overflowed = false;
    /**
     * swapPending means the preview holds a single-color clearing piece, and holdMode means that
     * piece is now falling. holdCell cycles through frames 0 to 5 to animate it.
     */
    private boolean swapPending = false, holdMode = false;
    private int holdCell = 0;
    private int loadProgress = 0, filledCells = 0, placedCount = 0, bonusCount = 0;
    private static final int pieceSpan = queueSize * 4;

    public GameBoard() {
        System.out.println("instanciando juego");
        reset();
        System.out.println("juego instanciado");
    }

    // carga los graficos
    public final int loadStep() {
        // Does one resource step per call so loading can be spread over several frames, and
        // returns how many steps have run.
        if (loadProgress < 1) {
            try {
                backgroundImage = Image.createImage("/fennoRex/png/bg0.png");
            } catch (IOException ex) {
                backgroundImage = null;
            }
        } else if (loadProgress < 2) {
            bgWidth = backgroundImage.getWidth();
            bgHeight = backgroundImage.getHeight();
            // Tile counts for drawScrollingBg: the board size divided by the image size, plus
            // three spare tiles.
            bgTilesX = boardWidth / bgWidth + 3;
            bgTilesY = boardHeight / bgHeight + 3;
        } else if (loadProgress < 3) {
            try {
                tileImage = Image.createImage("/fennoRex/png/fnd.png");
            } catch (IOException ex) {
                tileImage = null;
            }
        } else if (loadProgress < 4) {
            tileWidth = tileImage.getWidth();
            tileHeight = tileImage.getHeight();
            // One extra tile in each direction covers the remainder when 240 or 320 does not
            // divide evenly.
            tilesAcross = 240 / tileWidth + 1;
            tilesDown = 320 / tileHeight + 1;
        } else if (loadProgress < 5) {
            int intensidadColores = 1;
            if (flashEnabled) {
                intensidadColores = 6;
            }
            // The sheet name alternates with level parity: level 0 loads "bk1" and level 1 loads
            // "bk0". With flashEnabled the sheet has 36 frames, which leaves room for the color +
            // 6·k frames that the flash in drawCells uses.
            blockSprite = new SpriteSheet("bk" + (GameScreen.levelIndex + 1) % 2, 6 * intensidadColores, 6, cellSize, cellSize, null, null, false, null);
        } else if (loadProgress < 6) {
            // Loaded only once and kept across resets.
            if (effectSprite == null) {
                effectSprite = new SpriteSheet("aux0", 7, 7, cellSize, cellSize, null, null, false, null);
            }
        } else if (loadProgress < 7) {
        }
        // Increments on every call, including calls past the last step.
        loadProgress++;
        return loadProgress;
    }

    // reinicia el juego
    public final void reset() {
        // Restarting the load sequence lets loadStep reload the block sheet, whose name depends on
        // the level.
        loadProgress = 0;
        GameScreen.highScoreRank = -1;
        //limpiar colores y estados de celdas
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                cellColors[i][j] = -1;
                cellStates[i][j] = 0;
            }
        }
        // setea variables iniciales
        scrollX = 0;
        scrollY = 0;
        visible = true;
        stats[5] = GameScreen.levelIndex + 1;
        //Remaining
        stats[3] = (6 * (GameScreen.levelIndex + 1)) + 10;
        stats[4] = 0;
        // The best score starts from the first value returned by the record store.
        stats[2] = (RecordStore.loadInts(3, 5))[0];
        stats[6] = 0;
        displayedStats = stats;
        animating = swapPending = holdMode = bonusReady = false;
        filledCells = 0;
        placedCount = 0;
        bonusCount = 0;
        for (int i = 0; i < slotCount; i++) {
            colorUsage[i] = 0;
        }
        // setea colores iniciales
        spawnPiece();
        spawnPiece();
        needsRecalc = true;
        // Level 0 gives 1100 ms and level 10 gives 400 ms. From level 15 onward the value (1100 -
        // 1050 = 50) is raised to the 100 ms floor.
        dropDelay = 1100 - (GameScreen.levelIndex * 70);
        if (dropDelay < 100) {
            dropDelay = 100;
        }
    }

    // calculo nueva cola de colores
    private final void spawnPiece() {
        // The new piece's bottom cell starts at column 2, row 0.
        headColumn = columnCount >> 1;
        headRow = 0;
        frameCounter = 0;
        boolean bonus = false;

        // decide si se tiene que definir el siguiente set de colores en bonus
        if (!swapPending && (((PMIDlet.random.nextInt() >>> 1) % 100) + (bonusCount * 3) < (((placedCount >> 1) + GameScreen.levelIndex) / 3))) {
            bonus = true;
            // Every column must also have row 10 filled; any empty cell there cancels the bonus.
            for (int col = 0; col < columnCount; col++) {
                for (int row = 10; row < 11; row++) {
                    if (cellColors[col][row] < 0) {
                        bonus = false;
                        break;
                    }
                }
            }
        }
        // On a bonus the preview becomes one weighted color repeated. At the next spawn the normal
        // branch moves it into the falling piece and turns holdMode on.
        if (bonus) {
            bonusCount++;
            int doubledColor = pickWeightedColor();
            swapPending = true;
            for (int i = 0; i < queueSize; i++) {
                // The preview piece (previewColors) becomes the falling piece (pieceColors), and
                // colorUsage counts the colors that actually fall.
                pieceColors[i] = previewColors[i];
                colorUsage[pieceColors[i]]++;
                previewColors[i] = doubledColor;
            }
        } else {
            for (int i = 0; i < queueSize; i++) {
                pieceColors[i] = previewColors[i];
                colorUsage[pieceColors[i]]++;
                int repeated = 1;
                int poolSlots = 0;
                if (chainMode && queueSize > 2) {
                    poolSlots = 1;
                }
                // Rerolls until the new color differs from the earlier preview slots. With
                // poolSlots at 0 and two slots, the two preview colors always differ.
                while (repeated != 0) {
                    previewColors[i] = pickWeightedColor();
                    repeated = 0;
                    //Checks if lastColor = newColor
                    for (int j = 0; j < i - poolSlots; j++) {
                        if (previewColors[i] == previewColors[j]) {
                            repeated = 1;
                            break;
                        }
                    }
                }
            }
            holdMode = swapPending;
            swapPending = false;
        }
        // Scores the cells cleared since the previous spawn as (level + 1) × cells × 5; clearing 4
        // cells at level 2 adds 60. The best score follows the score upward.
        stats[1] = stats[1] + scoreFor(clearedCount);
        stats[4] = clearedCount;
        clearedCount = 0;
        if (stats[1] > stats[2]) {
            stats[2] = stats[1];
        }
    }

    private final int pickWeightedColor() {
        // Each color gets weight (maxUsage - usage + 1) × 10, so the least-used colors are
        // likeliest. With usage {3,1,3,3,3,3} the weights are 10,30,10,10,10,10, totaling 80, and
        // the draw falls in -1..78; a draw of 15 passes the first tally of 10 and stops at 40,
        // picking color 1. The total is at least 60 and the final tally equals it, so the loop
        // always picks a color.
        int ntypes = colorUsage.length;
        int elegido = 0;
        int maxUsage = 0;
        for (int u = 0; u < ntypes; u++) {
            maxUsage = Math.max(maxUsage, colorUsage[u]);
        }
        int[] calculatedWeight = new int[ntypes];
        int totalWeight = 0;
        for (int u = 0; u < ntypes; u++) {
            calculatedWeight[u] = (maxUsage - colorUsage[u]);
            totalWeight += (calculatedWeight[u] + 1) * 10;
        }
        int random = ((PMIDlet.random.nextInt() >>> 1) % totalWeight) - 1;
        int wTally = 0;
        for (int u = 0; u < ntypes; u++) {
            wTally += (calculatedWeight[u] + 1) * 10;
            if (wTally > random) {
                elegido = u;
                break;
            }
        }
        return elegido;
    }

    // mueve en una direccion la celda activa
    public final boolean moveCursor(int column, int row) {
        // Returns whether the piece moved. It returns false both when the move is blocked and when
        // no piece is active, and update treats false as the signal to spawn a new piece.
        boolean cell_moved = true;
        if (headRow > -2) {
            // Any vertical move drops the column offset, so the piece never moves diagonally.
            if (row != 0) {
                column = 0;
            }
            // keeping it in bounds
            if (headColumn + column < 0 || headColumn + column > (columnCount) - 1 || headRow + row > rowCount - 1) {
                cell_moved = false;
            }
            // checking if can collide against another cell
            if (cell_moved) {
                // Cell i sits at row headRow - i; cells still above the board are not checked for
                // collisions.
                for (int i = 0; i < queueSize; i++) {
                    if (headRow - i > -1 && cellColors[headColumn + column][headRow - i + row] != -1) {
                        cell_moved = false;
                        break;
                    }
                }
            }
            if (cell_moved) {
                headColumn += column;
                headRow += row;
            } else if (row > 0) {
                boolean checkMatching = true;
                for (int i = 0; i < queueSize; i++) {
                    checkMatching = true;
                    // A hold-mode cell copies the color of the cell below the landing spot, or
                    // takes holdCell's current frame when it lands on the bottom row.
                    if (holdMode) {
                        if (headRow - i < 0) {
                            checkMatching = false;
                        } else if (headRow + 1 < rowCount) {
                            cellColors[headColumn][headRow - i] = cellColors[headColumn][headRow + 1];
                        } else {
                            cellColors[headColumn][headRow - i] = holdCell;
                        }
                    } else if (headRow - i < 0) {
                        GameScreen.state = 1;
                        PMIDlet.soundManager.play((byte) 7);
                        checkMatching = false;
                        GameScreen.showBackdrop = true;
                    } else {
                        cellColors[headColumn][headRow - i] = pieceColors[i];
                    }
                    if (checkMatching) {
                        int flashRange = 0;
                        if (flashEnabled) {
                            flashRange = 6;
                        }
                        // A landed cell rests at state 5, or at state 11 when flashing is on,
                        // which starts the flash cycle in drawCells.
                        cellStates[headColumn][headRow - i] = 5 + flashRange;
                        filledCells++;
                        placedCount++;
                        // Each placed cell adds 4 points.
                        stats[1] += 4;
                    }
                    animating = false;
                    GameClock.keyHoldTicks = 0;
                }
                // After the loop, checkMatching holds the top cell's result. If the top cell is
                // inside the board, every lower cell is too, so the checkCluster rows stay at or
                // above 0. In hold mode, markColor instead clears every resting cell of the color
                // the bottom cell took.
                if (holdMode) {
                    markColor(cellColors[headColumn][headRow]);
                    holdMode = false;
                } else if (checkMatching) {
                    for (int i = 0; i < queueSize; i++) {
                        checkCluster(headColumn, headRow - i, 0);
                    }
                }
                // The value -10 disables further moves until spawnPiece resets headRow.
                headRow = -10;
            }
        } else {
            cell_moved = false;
        }
        return cell_moved;
    }

    // mueve una celda en una direccion
    private final boolean fallCell(int sourceCol, int sourceRow, int targetCol, int targetRow) {
        // Moves one cell by (targetCol, targetRow), where a vertical move discards the column
        // offset. A moved cell gets a negative animation state, and with sideChain the cell above
        // is pulled along recursively, so a whole stack drops one row. A cell that cannot move
        // runs checkCluster where it rests. animateCell calls this after a dissolve, for the cell
        // above the emptied one, and after a fall ends, so the cell keeps falling.
        boolean cellMoved = true;
        // A cell in the top row has no cell above it to follow.
        if (sourceRow > -1 && cellColors[sourceCol][sourceRow] != -1) {
            if (!(sourceCol > -1 && sourceCol < columnCount && sourceRow > -1 && sourceRow < rowCount)) {
                cellMoved = false;
            }
            if (targetRow != 0) {
                targetCol = 0;
            }
            if (!(sourceCol + targetCol > -1 && sourceCol + targetCol < columnCount)) {
                cellMoved = false;
            }
            if (!(sourceRow + targetRow > -2 && sourceRow + targetRow < rowCount)) {
                cellMoved = false;
            }
            if (cellMoved) {
                if (cellColors[sourceCol + targetCol][sourceRow + targetRow] == -1) {
                    cellColors[sourceCol + targetCol][sourceRow + targetRow] = cellColors[sourceCol][sourceRow];
                    cellColors[sourceCol][sourceRow] = -1;
                    // Starting states: -199 for rolling right, -299 for rolling left, and -99 for
                    // falling. drawCells raises each one toward its range's end while drawing the
                    // cell offset.
                    if (targetCol > 0) {
                        cellStates[sourceCol + targetCol][sourceRow + targetRow] = -199;
                    } else if (targetCol < 0) {
                        cellStates[sourceCol + targetCol][sourceRow + targetRow] = -299;
                    }
                    if (targetRow != 0) {
                        cellStates[sourceCol + targetCol][sourceRow + targetRow] = -99;
                        if (sideChain) {
                            fallCell(sourceCol, sourceRow - 1, 0, targetRow);
                        }
                    } else if (targetCol != 0 && diagonalLink) {
                        fallCell(sourceCol, sourceRow - 1, targetCol, 0);
                    }
                } else {
                    cellMoved = false;
                }
            }
            // A cell that did not move has settled, so matches are looked for from its position.
            if (!cellMoved) {
                checkCluster(sourceCol, sourceRow, 0);
            }
        } else {
            cellMoved = false;
        }
        return cellMoved;
    }

    private final int calcShift(int currentState, int size) {
        // Pixel offset still to cover while the state rises from -100 to 0. For a 24-pixel cell,
        // -99 gives 24, -50 gives 24 - 12 = 12, and 0 gives 0.
        return size - (((100 + currentState) * size) / 100);
    }

    // pinta el frame del juego
    public final void paint(Graphics g) {
        // drawCells sets animating again whenever any cell flashes, falls or dissolves. Since
        // update runs only on frames without animation, drops and spawns wait for every animation
        // to finish. Cells are drawn before update, and the active piece is drawn last so it sits
        // on top.
        animating = false;
        if (visible) {
            drawBackdrop(g);
        }
        drawPanels(g, visible);
        drawScrollingBg(g);
        drawCells(g);
        if (!GameScreen.showBackdrop && !animating) {
            update();
        }
        drawActive(g);
        if (visible) {
            // State 5 hides the backdrop, the panel labels and the frame bevels from the next
            // frame on.
            if (GameScreen.state == 5) {
                visible = false;
            }
        }
    }

    // actualiza estado del juego
    private final void update()
    {
        if (!GameScreen.showBackdrop && GameScreen.state != 4) {
            stats[6] = GameClock.timeLeft;
            // When the timer drops below 1, it gains 30 and bonusReady is armed, so collapseRows
            // runs at the next landing.
            if (GameClock.timeLeft < 1) {
                GameClock.timeLeft += 30;
                if (!bonusReady) {
                    bonusReady = true;
                }
            }
            // Frame-based speeds are recomputed every 25 ticks or when flagged. At 20 fps,
            // fallStep is 100 / 5 = 20; a dropDelay of 1100 ms gives (1100 × 20) / 1000 + 1 = 23
            // frames.
            if (needsRecalc || GameClock.ticks % 25L == 0) {
                try {
                    needsRecalc = false;
                    int n = GameClock.fps;
                    fallStep = 100 / (n >> 2);
                    // dropDelay (ms) convertido a frames
                    dropFrames = ((dropDelay * n) / 1000) + 1;
                } catch (ArithmeticException x) {
                    // A frame rate below 4 makes fps >> 2 zero, so the division throws and the
                    // recompute is retried on the next frame.
                    needsRecalc = true;
                }
            }
        }
        // If we haven't reached the selected amount of frames yet, don't do
        // anything
        if (frameCounter < dropFrames && !boostActive) {
            frameCounter++;
        } // Otherwise, make the ball fall one cell and call moveCursor()
        else if (!animating) {
            frameCounter = 0;
            // Called level clear, switch to state 4
            if (stats[3] < 1) {
                GameScreen.state = 4;
                PMIDlet.soundManager.play((byte) 6);
            } // Otherwise call collision check after moving the ball
            else if (!moveCursor(0, 1)) {
                // A false result means the piece landed, or there was none. The pushed-in row is
                // applied first, then a piece is spawned unless the state has become 1 or 4.
                if (bonusReady) {
                    collapseRows();
                    bonusReady = false;
                }
                if (GameScreen.state != 1 && GameScreen.state != 4) {
                    spawnPiece();
                }
            } else if (boostActive) {
                // Each row descended under boost earns 1 point.
                stats[1]++;
            }
        }
    }

    // dibuja celda activa
    private final void drawActive(Graphics g) {
        // In hold mode every cell shows holdCell's frame, which cycles 0 to 5 once per paint;
        // otherwise each cell shows the frame equal to its color.
        int ani = 0;
        if (holdMode) {
            if (holdCell < 5) {
                holdCell++;
            } else {
                holdCell = 0;
            }
            ani = holdCell;
        }
        for (int i = 0; i < queueSize; i++) {
            // Cell i is drawn at row headRow - i and hidden while above the board.
            if (headRow - i > -1) {
                int dx = boardX;
                int dy = boardY;
                if (!holdMode) {
                    ani = pieceColors[i];
                }
                dx += headColumn * cellSize;
                dy += (headRow - i) * cellSize;
                blockSprite.drawFrame(g, ani, dx, dy, 0, (byte) 0);
            }
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int ancho, int alt) {
        // Fills the rectangle black, then draws a one-pixel bevel just outside it (white top,
        // light grey left, mid grey bottom, dark grey right) only while visible.
        g.setColor(0);
        g.fillRect(x, y, ancho, alt);
        if (visible) {
            g.setColor(0xffffff);
            g.drawLine(x, y - 1, x + ancho, y - 1);
            g.setColor(0xd0d0d0);
            g.drawLine(x - 1, y, x - 1, y + alt);
            g.setColor(0x888888);
            g.drawLine(x, y + alt + 0, x + ancho, y + alt + 0);
            g.setColor(0x5a5a5a);
            g.drawLine(x + ancho + 0, y, x + ancho + 0, y + alt);
        }
    }

    public final void collapseRows() {
        // A filled top row sets GameScreen.state to 1, and a -3 cell there sets overflowed. Each
        // column then shifts up one row, states included so that running animations continue, and
        // the bottom row becomes -3 cells resting at state 5.
        for (int col = 0; col < columnCount; col++) {
            if (cellColors[col][0] != -1) {
                GameScreen.state = 1;
                if (cellColors[col][0] == -3) {
                    overflowed = true;
                }
            }
            int row = 0;
            // desplaza cada fila una posicion hacia arriba
            for (row = 0; row < rowCount - 1; row++) {
                cellColors[col][row] = cellColors[col][row + 1];
                cellStates[col][row] = cellStates[col][row + 1];
            }
            // la ultima fila se llena con bloques nuevos
            cellColors[col][rowCount - 1] = -3;
            cellStates[col][rowCount - 1] = 5;
        }
    }

    private final void drawPanels(Graphics g, boolean muestraCola) {
        // Stat panels are boardX - 14 = 46 pixels wide and one font line plus 4 pixels tall.
        int iw = boardX - 14,
                ih = GameCanvas.defaultFont.frameHeight + 4,
                nstat = stats.length;

        // preview
        drawFrame(g, panelPositions[0][0] - (panelWidth >> 1),
                panelPositions[0][1] - (panelHeight >> 1), panelWidth, panelHeight);
        int ani = 0;
        // A pending bonus preview is animated with holdCell instead of showing the color frames.
        if (swapPending) {
            if (holdCell < 5) {
                holdCell++;
            } else {
                holdCell = 0;
            }
            ani = holdCell;
        }
        for (int j = 0; j < queueSize; j++) {
            int px, py;
            if (!swapPending) {
                ani = previewColors[j];
            }
            px = panelPositions[0][0] - halfCell;
            // Slot j is drawn j cells below the panel top, after a half-cell margin: slot 0 at y
            // 160 - 36 + 12 = 136 and slot 1 at 160.
            py = panelPositions[0][1] - (panelHeight >> 1) + (halfCell + (j * cellSize));
            blockSprite.drawFrame(g, ani, px, py, 0, (byte) 0);
        }
        GameCanvas.drawText(g, PMIDlet.textResource.strings[73], panelPositions[0][0], panelPositions[0][1] - (panelHeight >> 1) - 2, (byte) 0x12, GameCanvas.defaultFont);

        // draw stats
        int temp;
        // Panels 1 to 6 match the stats indices and panelPositions rows; negative values show as
        // 0.
        for (int i = 1; i < nstat; i++) {
            temp = stats[i];
            if (temp < 0) {
                temp = 0;
            }
            // Remaining cells, last-cleared cells and time are shown as they are. The other
            // entries move their displayed value by 1 + gap / 8 each frame whenever it differs
            // from the stat, so a gap of 80 closes by 11.
            if (!(i == 4 || i == 6 || i == 3)) {
                if (displayedStats[i] != stats[i]) {
                    displayedStats[i] += 1 + ((stats[i] - displayedStats[i]) >> 3);
                }
                temp = displayedStats[i];
            }

            byte[] num = GameCanvas.numberToText(temp, statDigits[i]);
            drawFrame(g, panelPositions[i][0] - (iw >> 1), panelPositions[i][1] - (ih >> 1), iw, ih);
            // por debajo de 15 el tiempo se dibuja de forma intermitente
            if (i != 6 || stats[i] >= 15 || !GameCanvas.blinkOn) {
                GameCanvas.drawText(g, num, panelPositions[i][0], panelPositions[i][1], (byte) 0x11, GameCanvas.defaultFont);
            }

            // Labels are drawn only while visible.
            if (muestraCola) {
                GameCanvas.drawText(g, PMIDlet.textResource.strings[73 + i], panelPositions[i][0], panelPositions[i][1] - (ih >> 1) - 2, (byte) 0x12, GameCanvas.defaultFont);
            }
        }
    }

    // dibuja el background del area de juego
    private final void drawBackdrop(Graphics g) {
        // Covers the whole screen with the tile image, then frames the board.
        for (int i = 0; i < tilesAcross; i++) {
            for (int j = 0; j < tilesDown; j++) {
                g.drawImage(tileImage, i * tileWidth, j * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawFrame(g, boardX, boardY, boardWidth, boardHeight);
    }

    // dibuja el background del area de juego que se repite
    private final void drawScrollingBg(Graphics g) {
        if (tiledBackground) {
            // The shifts make x advance one pixel every 16 frames and y one pixel every 2 frames;
            // both counters pause while the backdrop is shown.
            int xShift = 4;
            int yShift = 1;
            if (!GameScreen.showBackdrop) {
                scrollX++;
                scrollY++;
            }
            // Saving clip parameters
            int cX = g.getClipX();
            int cY = g.getClipY();
            int cW = g.getClipWidth();
            int cH = g.getClipHeight();
            g.setClip(boardX, boardY, boardWidth, boardHeight);
            // Calculating starting X and Y coordinates
            int startX = -Math.abs((scrollX >> xShift) % bgWidth);
            int startY = -Math.abs((scrollY >> yShift) % bgHeight);
            if (scrollX >> xShift > 0) {
                startX = -startX - bgWidth;
            }
            if (scrollY >> yShift > 0) {
                startY = -startY - bgHeight;
            }
            // doing one tiled row at a time
            for (int i = 0; i < bgTilesX; i++) {
                // Doing one tile at a time
                for (int j = 0; j < bgTilesY; j++) {
                    g.drawImage(backgroundImage, startX, startY, Graphics.TOP | Graphics.LEFT);
                    startY += bgHeight;
                }
                // Y restarts for each column of tiles.
                startY = -Math.abs((scrollY >> yShift) % bgHeight);
                if (scrollY >> yShift > 0) {
                    startY = -startY - bgHeight;
                }
                startX += bgWidth;
            }
            // Restoring clip parameters
            g.setClip(cX, cY, cW, cH);
        } // Drawing a filled rectangle instead of the tile
        else {
            g.setColor(0x000000);
            g.fillRect(boardX, boardY, boardWidth, boardHeight);
        }
    }

    private final void drawCells(Graphics g) {
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                int c, dx, px, py;
                dx = boardX;
                int dy = boardY;
                int state = cellStates[i][j];
                // cell just cleared
                if (state < -399) {
                    animating = true;
                    if (!GameScreen.showBackdrop) {
                        cellStates[i][j]++;
                    }
                    px = dx + cellSize * i;
                    py = dy + cellSize * j;
                    // (r % 192) >> 5 is 0 to 5; subtracting 1 and clamping yields frames 0 to 4,
                    // with frame 0 twice as likely.
                    c = ((((PMIDlet.random.nextInt() >>> 1) % 192) >> 5) - 1);
                    if (c < 0) {
                        c = 0;
                    }
                    try {
                        blockSprite.drawFrame(g, c, px, py, 0, (byte) (0));
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }

                } // cell being dissolved
                else if (state > -400 && state < -300) {
                    // Dissolving adds clearStep (17) each frame, so a cell starting at -399 passes
                    // -300 after six frames (-297), when animateCell empties it.
                    animateCell(i, j, clearStep);
                    px = dx + cellSize * i;
                    py = dy + cellSize * j;
                    c = state - (-400);
                    // Maps progress 1 to 99 across the effect frames from 1 upward, since frame 0
                    // is the look of a -3 cell. With 7 frames, state -350 gives 50 × 6 / 100 + 1 =
                    // 4.
                    c = (c * (effectSprite.frameCount - 1)) / 100 + 1;
                    if (c == 0) {
                        c = 1;
                    }
                    try {
                        effectSprite.drawFrame(g, c, px, py, 0, (byte) (0));
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                } // regular falling or up-coming cells
                else if (cellColors[i][j] > -1) {
                    c = cellColors[i][j];
                    g.setColor(colorTable[c]);

                    // checking if we need to slide the cell
                    if (state < 0) {
                        // if falling vertical
                        if (state > -100) {
                            dy -= calcShift(state, cellSize);
                            animateCell(i, j, fallStep);
                        } // if rolling right
                        else if (state > -200) {
                            dx += calcShift(state - (-100), cellSize);
                            animateCell(i, j, fallStep);
                        } // if rolling left
                        else if (state > -300) {
                            dx -= calcShift(state - (-200), cellSize);
                            animateCell(i, j, fallStep);
                        }
                    }
                    px = dx + cellSize * i;
                    py = dy + cellSize * j;
                    c = cellColors[i][j];
                    // processing flash effect
                    if (flashEnabled && cellStates[i][j] > 10) {
                        animating = true;
                        c += cellStates[i][j] - 5;
                        if (!GameScreen.showBackdrop) {
                            // cycling through cell look states
                            cellStates[i][j] += 6;
                            if (cellStates[i][j] + 5 > blockSprite.frameCount - 1) {
                                cellStates[i][j] = 5;
                            }
                        }
                    }
                    blockSprite.drawFrame(g, c, px, py, 0, (byte) (0));
                } // drawing conveyor cell
                else if (cellColors[i][j] == -3) {
                    px = dx + cellSize * i;
                    py = dy + cellSize * j;
                    effectSprite.drawFrame(g, 0, px, py, 0, (byte) (0));
                }
            }
        }
    }

    // actualiza celda animada
    private final void animateCell(int i, int j, int step) {
        // Any call marks the frame as animating; the state itself only advances while the backdrop
        // is hidden.
        animating = true;
        if (!GameScreen.showBackdrop) {
            int oldstate = cellStates[i][j];
            cellStates[i][j] += step;
            int newstate = cellStates[i][j];
            // Since the disappearance animation has priority, the other states
            // evaluation
            // will be skipped if a cell is already disappearing
            // letting it disappear only once
            if (oldstate < -300) {
                // When a dissolve passes -300, the cell empties, rests at 5, lowers the remaining
                // goal, and the cell above it falls in.
                if (newstate > -300) {
                    cellColors[i][j] = -1;
                    cellStates[i][j] = 5;
                    stats[3]--;
                    filledCells--;
                    fallCell(i, j - 1, 0, 1);
                }
            } // cell falling
            else if (oldstate >= -200 && oldstate >= -100 && oldstate < 0) {
                cellStates[i][j] += fallStep;
                // freezing cell that reached final position
                if (cellStates[i][j] > 0) {
                    int flashRange = 0;
                    if (flashEnabled) {
                        flashRange = 6;
                    }
                    cellStates[i][j] = 5 + flashRange;
                    fallCell(i, j, 0, 1);
                }
            }
        }
    }

    // rota los colores de la siguiente cola
    public final void rotatePiece() {
        // Rotates the colors toward index 0 with the first moving to the end; with two cells this
        // swaps the bottom and the top.
        int tmp = pieceColors[0];
        for (int k = 0; k < queueSize - 1; k++) {
            pieceColors[k] = pieceColors[k + 1];
        }
        pieceColors[queueSize - 1] = tmp;
    }

    // elimina todas las celdas del color dado
    private final void markColor(int cellColor) {
        // Only resting cells (state above 0) of the color are marked. They are scanned column by
        // column, each waiting 3 frames longer than the one before, so the third cell found gets
        // -405.
        int cellsDisappearing = 0;
        // checking all columns
        for (int i = 0; i < columnCount; i++) {
            // checking each row
            for (int j = 0; j < rowCount; j++) {
                if (cellColors[i][j] == cellColor && cellStates[i][j] > 0) {
                    clearedCount++;
                    cellColors[i][j] = -1;
                    cellStates[i][j] = -399 - (cellsDisappearing * 3);
                    cellsDisappearing++;
                }
            }
        }
    }

    // busca coincidencias entre celdas vecinas
    private final void checkCluster(int sourceCol, int sourceRow, int matchCount) {
        // storing the current color for comparison purposes
        int color = cellColors[sourceCol][sourceRow];
        // checking if we're in a null cell
        // comparing the current cell with surrounding ones
        if (color != -1) {
            // In chainMode each matching neighbor direction counts the run going outward from that
            // neighbor (chainA) and the run on the opposite side (chainB). A sum above minMatch -
            // 2 means the source plus at least two cells in a straight line. If (3,5) and (4,5)
            // match the source at (2,5) while (1,5) does not, chainA is 2 and chainB is 0, so
            // three cells clear at -399, -402 and -405. Without chainMode, any matching neighbor
            // clears the source and recurses, so the whole connected group clears once two cells
            // touch.
            matchCount++;
            for (int i = -1; i < 2; i++) {
                for (int j = -1; j < 2; j++) {
                    // evaluating if matchiing in diagonal is allowed
                    boolean evaluate = false;
                    if (i != 0 || j != 0) {
                        // With strictChain or chainMode all eight neighbors are checked; otherwise
                        // only the four orthogonal ones are.
                        if (strictChain || chainMode) {
                            evaluate = true;
                        } // only orthogonal neighbors
                        else if ((i == 0 && j != 0) || (i != 0 && j == 0)) {
                            evaluate = true;
                        }
                    }
                    // comparing with allowed neighbors
                    if (evaluate) {
                        int x = sourceCol + i, y = sourceRow + j;
                        // checking limits, avoids ArrayIndexOutOfBoundsException
                        if (x > -1 && x < columnCount && y > -1 && y < rowCount) {
                            // if matches, check again!
                            if (cellColors[x][y] == color) {
                                int chainA = 0, chainB = 0;
                                if (chainMode) {
                                    chainA += countChain(x, y, i, j, color);
                                    chainB += countChain(sourceCol - i, sourceRow - j, -i, -j, color);
                                    if (chainA + chainB > minMatch - 2) {
                                        // Clearing the source here does not stop the remaining
                                        // directions from being checked, because they compare
                                        // against the saved color, not the cell.
                                        // The source counts once, even when it ends two lines.
                                        if (cellColors[sourceCol][sourceRow] != -1) clearedCount++;
                                        cellColors[sourceCol][sourceRow] = -1;
                                        cellStates[sourceCol][sourceRow] = -399;
                                        for (int distance = 1; distance < chainA + 1; distance++) {
                                            int mi = sourceCol + (i) * distance;
                                            int mj = sourceRow + (j) * distance;
                                            clearedCount++;
                                            cellColors[mi][mj] = -1;
                                            cellStates[mi][mj] = -399 - distance * 3;
                                        }
                                        for (int distance = 1; distance < chainB + 1; distance++) {
                                            int mi = sourceCol + (-i) * distance;
                                            int mj = sourceRow + (-j) * distance;
                                            clearedCount++;
                                            cellColors[mi][mj] = -1;
                                            // The opposite side starts one frame later than the
                                            // matching side at the same distance.
                                            cellStates[mi][mj] = -400 - distance * 3;
                                        }
                                    }
                                } else {
                                    if (cellColors[sourceCol][sourceRow] > -1) {
                                        clearedCount++;
                                        cellColors[sourceCol][sourceRow] = -1;
                                        cellStates[sourceCol][sourceRow] = -399;
                                    }
                                    checkCluster(x, y, matchCount);
                                }
                            }
                        }
                    }
                }
            }
            if (!chainMode) {
                // In group mode a cell reached as a neighbor (depth above 1) clears itself after
                // checking its own neighbors.
                if (matchCount > 1 && cellColors[sourceCol][sourceRow] > -1) {
                    cellColors[sourceCol][sourceRow] = -1;
                    cellStates[sourceCol][sourceRow] = -399;
                    clearedCount++;
                }
            }
        }
    }

    private final int countChain(int column, int row, int i, int j, int cellColor) {
        // Counts consecutive cells of the color from (column, row) stepping by (i, j) until the
        // board edge or a different value. Colors below 0 never count, so cells already emptied in
        // the same pass end a run, and an empty start returns 0.
        int link = 0;
        if (column > -1 && column < columnCount && row > -1 && row < rowCount) {
            if (cellColors[column][row] > -1 && cellColors[column][row] == cellColor) {
                link++;
                link += countChain(column + i, row + j, i, j, cellColor);
            }
        }
        return link;
    }

    private final int scoreFor(int linkedCells) {
        // Cleared cells are worth 5 points each, times the 1-based level: 4 cells at level 2 give
        // 3 × 20 = 60.
        return (GameScreen.levelIndex + 1) * (linkedCells * 5);
    }
}
