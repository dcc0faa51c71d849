/*
 * Holds preview labels and builds fictitious offers to show each signal case. Any index without
 * its own case, including 0 and out-of-range values, gets the default offer.
 */
package br.com.lanvevo;

public final class SignalExamples {
    public static final String[] LABELS = {"Imagem: 2,80/km · 79,69/h · 4,95",
            "Dois amarelos + nota verde", "Um vermelho + dois verdes",
            "Todos vermelhos", "Nota não disponível", "Foto: R$6,50 · 4,511 km · 12 min"};

    public static Offer offer(int index) {
        switch (index) {
            case 1: return new Offer("EXEMPLO", "Dados fictícios", 31.0, 20.0, 31.0 * 60 / 35, 4.95, true);
            case 2: return new Offer("EXEMPLO", "Dados fictícios", 35.0, 25, 30, 4.95, true);
            case 3: return new Offer("EXEMPLO", "Dados fictícios", 14.0, 10, 35, 4.7, true);
            // A NaN rating makes the rating classify as UNKNOWN, which this case uses to show the
            // missing-rating state.
            case 4: return new Offer("EXEMPLO", "Dados fictícios", 42.5, 15.2, 32, Double.NaN, true);
            case 5: return new Offer("EXEMPLO", "Conferência da foto", 6.5, 4.511, 12, 4.55, true);
            // Only this case passes the extra eighth boolean argument.
            default: return new Offer("EXEMPLO", "Dados fictícios", 42.5, 15.2, 32, 4.95, true, true);
        }
    }

    private SignalExamples() {}
}
