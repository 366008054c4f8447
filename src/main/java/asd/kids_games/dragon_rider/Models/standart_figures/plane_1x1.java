// Placeholder shape standing in for the missing model: the unit UI quad, x and y in -0.5..0.5 at z 0, facing +z.
package asd.kids_games.dragon_rider.Models.standart_figures;

import ru.elvetec.gamelib.Mesh;

public class plane_1x1 extends Mesh {
    public plane_1x1() {
        containersScale = 2; // stored +-1 becomes +-0.5
        short[][] positions = {{-1, -1, 0}, {1, -1, 0}, {1, 1, 0}, {-1, 1, 0}};
        short[][] uvs = {{0, 1024}, {1024, 1024}, {1024, 0}, {0, 0}}; // image top (v 0) at y +0.5
        for (short[] p : positions) add(VERTEXES, p);
        add(NORMALS, new short[]{0, 0, 1});
        for (short[] uv : uvs) add(TEXTURES, uv);
        triangle(new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2});
        triangle(new short[]{0, 2, 3, 0, 0, 0, 0, 2, 3});
    }

    private void add(int type, short[] val) {
        VertexGroup g = new VertexGroup();
        g.type = type;
        g.val = val.clone();
        containers.add(g);
    }

    private void triangle(short[] val) {
        TriangleGroup t = new TriangleGroup();
        t.val = val;
        trianglesContainers.add(t);
    }
}
