package pl.pelritec.procertum.dialogs.trees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.SignatureInfo;

class SignatureTreeTest {

    private static SignatureInfo signature(String id, SignatureInfo... counterSignatures) {
        return (SignatureInfo) Proxy.newProxyInstance(SignatureInfo.class.getClassLoader(), new Class<?>[] {SignatureInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getId": return id;
                        case "getCounterSignatures": return List.of(counterSignatures);
                        case "toString": return id;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: return null;
                    }
                });
    }

    /** Countersignatures hang under their signature; selecting tells the callback. */
    @Test
    void treeOfSignaturesAndCountersignatures() {
        SignatureInfo d = signature("D");
        SignatureInfo a = signature("A", signature("B", d), signature("C"));
        SignatureInfo e = signature("E");
        List<List<SignatureInfo>> told = new ArrayList<>();
        SignatureTree tree = new SignatureTree(List.of(a, e), told::add);

        assertEquals(List.of(a, e), tree.getSignatures());
        assertTrue(tree.getSelectedSignatures().isEmpty());
        tree.selectFirstSignature();
        assertEquals(List.of(List.of(a)), told);
        assertEquals(null, tree.getSelectedCertificate());

        javax.swing.JTree jtree = (javax.swing.JTree) ((javax.swing.JScrollPane) tree.getComponent(0)).getViewport().getView();
        assertEquals(5, jtree.getRowCount());
        jtree.setSelectionRow(2);
        assertEquals(List.of(d), tree.getSelectedSignatures());

        tree.setSignatures(null);
        assertTrue(tree.getSignatures().isEmpty());
        assertTrue(tree.getSelectedSignatures().isEmpty());
        assertEquals(2, told.size());
    }
}
