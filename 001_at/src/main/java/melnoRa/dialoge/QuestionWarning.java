/*
 * View-scoped bean that edits the comment (message and icon) attached to a question. loadMsg
 * re-reads the question by id and copies its comment text into message, which the view then edits.
 * saveMsg creates or updates the comment and delMsg removes it. Each runs in a UserTransaction,
 * then reloads the selected category in the tree, updates questionListForm and shows the question
 * through lettoWeb. loadMsg must run first, since q is otherwise null.
 */
package melnoRa.dialoge;

import at.letto.tools.enums.IconType;

import daten.database.Question;
import daten.database.QuestionComment;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;
import melnoRa.neu.TreeBean;

import org.primefaces.PrimeFaces;

@Named("warning")
@ViewScoped
public class QuestionWarning implements Serializable {
    private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private LettoWeb lettoWeb;
    @Inject
    private TreeBean tree;

    private Question q;
    private String message="";


    @PostConstruct
    public void init() {
    }


    public void loadMsg(Question qu) {
        message = "";
        // A null argument clears message but leaves q at its previous value.
        if (qu == null) return;
        // Fetches a fresh copy by id, so the message reflects the stored comment.
        q = Question.findId(qu.getId(), em);
        if (q.getQuestionComment() != null)
            message = q.getQuestionComment().getMessage();
    }

    public void saveMsg(IconType icon) {
        QuestionComment c = null;
        if (q != null) {
            if (q.getQuestionComment() != null) {
                c = q.getQuestionComment();
            } else {
                c = new QuestionComment();
                c.setQuestion(q);
            }
            c.setMessage(message);
            c.setIcon(icon);
            try {
                utx.begin();
                // An id above zero marks an already stored comment, which is merged; a new one is
                // persisted.
                if (c.getId() > 0) {
                    em.merge(c);
                } else {
                    em.persist(c);
                }
                utx.commit();
                // On success only, the tree is reloaded and the question list form is redrawn.
                tree.loadSelCat();
                PrimeFaces.current().ajax().update("questionListForm");
            } catch (Exception e) {
                try {
                    // Errors from the rollback are ignored so that the original error is still
                    // reported.
                    utx.rollback();
                } catch (SecurityException | IllegalStateException | SystemException e1) {
                }
                Msg.err(e.getMessage(), e.getStackTrace().toString());
                e.printStackTrace();
            }
        }
        // Runs even when q is null or the save failed.
        lettoWeb.showQuestion(q);
    }

    public void delMsg() {
        if (q == null) return;
        if (q.getQuestionComment() == null) return;
        try {
            utx.begin();
            // em.remove requires a managed instance, so the comment is merged first and the
            // managed copy is removed.
            QuestionComment c = em.merge(q.getQuestionComment());
            em.remove(c);
            utx.commit();
            tree.loadSelCat();
            PrimeFaces.current().ajax().update("questionListForm");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (SecurityException | IllegalStateException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
        lettoWeb.showQuestion(q);
    }

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public LettoWeb getLettoWeb() {
        return lettoWeb;
    }

    public TreeBean getTree() {
        return tree;
    }

    public Question getQ() {
        return q;
    }

    public String getMessage() {
        return message;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setLettoWeb(LettoWeb lettoWeb) {
        this.lettoWeb = lettoWeb;
    }

    public void setTree(TreeBean tree) {
        this.tree = tree;
    }

    public void setQ(Question q) {
        this.q = q;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
