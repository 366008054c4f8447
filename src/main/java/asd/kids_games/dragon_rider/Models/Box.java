// Placeholder shapes standing in for the missing 3D models: each model class below Models is one textured box.
package asd.kids_games.dragon_rider.Models;

import ru.elvetec.gamelib.Mesh;

/**
 * A solid box in the layout Model3D.loadMeshClasses expects: 8 corner positions (type VERTEXES),
 * 6 face normals (type NORMALS) and 4 texture corners (type TEXTURES, in 1/1024 units), plus 12
 * triangles of 9 shorts each (3 position, 3 normal, 3 texture indices), wound counter-clockwise
 * seen from outside. Sizes are in the model's own units, before preScale and the node matrix.
 */
public class Box extends Mesh {

    // Per face: normal, then tangents u and v with u x v = normal, so u-then-v corners run CCW.
    private static final int[][] FACES = {
            {1, 0, 0, 0, 1, 0, 0, 0, 1}, {-1, 0, 0, 0, -1, 0, 0, 0, 1},
            {0, 1, 0, -1, 0, 0, 0, 0, 1}, {0, -1, 0, 1, 0, 0, 0, 0, 1},
            {0, 0, 1, 1, 0, 0, 0, 1, 0}, {0, 0, -1, 1, 0, 0, 0, -1, 0}};
    // Face corners in (u, v) signs, CCW; texture corner k belongs to face corner k (v up = image top).
    private static final int[][] QUAD = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    private static final short[][] UV = {{0, 1024}, {1024, 1024}, {1024, 0}, {0, 0}};

    /** A box with half sizes hx, hy, hz centred on the model origin. */
    protected Box(float hx, float hy, float hz) {
        this(hx, hy, hz, 0, 0, 0);
    }

    /** A box with half sizes hx, hy, hz centred on (cx, cy, cz). */
    protected Box(float hx, float hy, float hz, float cx, float cy, float cz) {
        float extent = Math.max(Math.abs(cx) + hx, Math.max(Math.abs(cy) + hy, Math.abs(cz) + hz));
        containersScale = 30000f / extent; // stored shorts are divided by this in createArrays
        for (int i = 0; i < 8; i++) { // corner i: bit 0 = +x, bit 1 = +y, bit 2 = +z
            add(VERTEXES, scaled(cx + ((i & 1) != 0 ? hx : -hx)), scaled(cy + ((i & 2) != 0 ? hy : -hy)), scaled(cz + ((i & 4) != 0 ? hz : -hz)));
        }
        for (int[] f : FACES) add(NORMALS, (short) f[0], (short) f[1], (short) f[2]);
        for (short[] uv : UV) add(TEXTURES, uv.clone());
        for (int face = 0; face < 6; face++) {
            int[] c = new int[4];
            for (int k = 0; k < 4; k++) c[k] = corner(FACES[face], QUAD[k][0], QUAD[k][1]);
            triangle(c, face, 0, 1, 2);
            triangle(c, face, 0, 2, 3);
        }
    }

    private short scaled(float v) {
        return (short) Math.round(v * containersScale);
    }

    private void add(int type, short... val) {
        VertexGroup g = new VertexGroup();
        g.type = type;
        g.val = val;
        containers.add(g);
    }

    private static int corner(int[] f, int su, int sv) {
        int index = 0;
        for (int axis = 0; axis < 3; axis++) {
            if (f[axis] + su * f[3 + axis] + sv * f[6 + axis] > 0) index |= 1 << axis;
        }
        return index;
    }

    private void triangle(int[] c, int face, int a, int b, int d) {
        TriangleGroup t = new TriangleGroup();
        t.val = new short[]{(short) c[a], (short) c[b], (short) c[d], (short) face, (short) face, (short) face, (short) a, (short) b, (short) d};
        trianglesContainers.add(t);
    }
}
